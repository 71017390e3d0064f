/*
 * Scores candidate phrases by RAKE. The lowercased text is cut into runs of non-stop words, each
 * word is weighted by its degree over its frequency, and a phrase scores the sum of its words'
 * weights. Stop words are read once per language from the classpath and cached in
 * stopWordsByLanguage. The returned map iterates best first.
 */
package de.fenvanor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Extracts keywords by RAKE (rapid automatic keyword extraction).
 */
public class KeywordExtractionService {
    // Letters and digits, joined by hyphens or apostrophes into one word.
    private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}]+(?:['-][\\p{L}\\p{N}]+)*");
    /**
     * An IOException while reading caches an empty set for that language, so that language is not
     * read again.
     */
    private final Map<String, Set<String>> stopWordsByLanguage = new HashMap<>();

    /**
     * Returns at most count distinct phrases with their scores, best first.
     */
    public Map<String, Double> extractKeywords(String text, String language, int count) {
        Set<String> stopWords = stopWordsByLanguage.computeIfAbsent(language, this::loadStopWords);

        // A candidate phrase ends at a stop word and at anything but white space between two words.
        String lower = text.toLowerCase(Locale.ROOT);
        List<List<String>> phrases = new ArrayList<>();
        List<String> phrase = new ArrayList<>();
        Matcher matcher = WORD.matcher(lower);
        int end = 0;
        while (matcher.find()) {
            String word = matcher.group();
            boolean stop = stopWords.contains(word);
            // Non-blank text between the previous word and this one, such as ", ", closes the
            // phrase; hyphens and apostrophes inside a word are part of the match and do not.
            if (stop || !lower.substring(end, matcher.start()).isBlank()) {
                if (!phrase.isEmpty()) phrases.add(phrase);
                phrase = new ArrayList<>();
            }
            if (!stop) phrase.add(word);
            end = matcher.end();
        }
        // Flushes the last phrase, which nothing after it closed.
        if (!phrase.isEmpty()) phrases.add(phrase);

        // A word's degree is the length of every candidate it stands in, summed.
        Map<String, Integer> frequency = new HashMap<>();
        Map<String, Integer> degree = new HashMap<>();
        for (List<String> candidate : phrases) {
            for (String word : candidate) {
                frequency.merge(word, 1, Integer::sum);
                // In "neural networks learn" each word adds 3 to its degree.
                degree.merge(word, candidate.size(), Integer::sum);
            }
        }

        Map<String, Double> scores = new LinkedHashMap<>();
        for (List<String> candidate : phrases) {
            double score = 0;
            for (String word : candidate) {
                score += (double) degree.get(word) / frequency.get(word);
            }
            // A repeated phrase rewrites its key with the same score, so each phrase appears once,
            // in order of first appearance.
            scores.put(String.join(" ", candidate), score);
        }

        Map<String, Double> keywords = new LinkedHashMap<>();
        scores.entrySet().stream()
                .sorted(Map.Entry.<String, Double>comparingByValue().reversed())
                .limit(count)
                .forEach(entry -> keywords.put(entry.getKey(), entry.getValue()));
        return keywords;
    }

    private Set<String> loadStopWords(String language) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                getClass().getResourceAsStream("/stopwords/" + language + ".txt"), StandardCharsets.UTF_8))) {
            return reader.lines().map(String::trim).collect(Collectors.toSet());
        } catch (IOException e) {
            e.printStackTrace();
            return new HashSet<>();
        }
    }
}
