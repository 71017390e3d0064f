-- Sample rows for the tables of schema.sql. The stand-in serves the texts from sample/aan/:
-- P01-1003 has no text there, and P01-1004 is not there at all.
INSERT INTO documents_aan (file, title) VALUES
  ('P01-1001', 'Statistical machine translation with phrase-based models'),
  ('P01-1002', 'Machine translation evaluation with word alignment'),
  ('P01-1003', 'Dependency parsing for morphologically rich languages'),
  ('P01-1004', 'Named entity recognition in social media');
INSERT INTO authors_aan (name) VALUES ('Alice Smith'), ('Bob Jones');
INSERT INTO publications_aan (author, document) VALUES
  ('Alice Smith', 'P01-1001'), ('Alice Smith', 'P01-1002'),
  ('Bob Jones', 'P01-1003'), ('Bob Jones', 'P01-1004');
