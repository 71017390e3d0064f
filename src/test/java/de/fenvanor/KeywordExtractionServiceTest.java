/*
 * Checks phrase splitting, score order, the count cap and empty input of KeywordExtractionService
 * with the eng stop-word list.
 */
package de.fenvanor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class KeywordExtractionServiceTest {
    private final KeywordExtractionService service = new KeywordExtractionService();

    @Test
    void stopWordsAndPunctuationSplitPhrasesAndHyphenatedWordsStayWhole() {
        Map<String, Double> keywords = service.extractKeywords(
                "State-of-the-art parsing of long sentences; neural networks", "eng", 10);
        // "of" and "the" split nothing inside the hyphenated word, yet "of" before "long" and the
        // semicolon do split phrases.
        assertEquals(Set.of("state-of-the-art parsing", "long sentences", "neural networks"), keywords.keySet());
    }

    @Test
    void recurringWordsRankHigherMapOrderIsTheRankingAndCountCapsIt() {
        // neural: degree 5 / frequency 2, networks: 6 / 3, learn: 3 / 1, graphs: 1 / 1
        String text = "Neural networks learn. Neural networks, graphs and networks.";
        Map<String, Double> keywords = service.extractKeywords(text, "eng", 10);
        assertEquals(List.of("neural networks learn", "neural networks", "networks", "graphs"),
                new ArrayList<>(keywords.keySet()));
        // 7.5 = 2.5 + 2 + 3 and 4.5 = 2.5 + 2; the lone words score 6/3 and 1/1.
        assertEquals(List.of(7.5, 4.5, 2.0, 1.0), new ArrayList<>(keywords.values()));

        // With count 2 only the two best phrases are kept, in the same order.
        assertEquals(List.of("neural networks learn", "neural networks"),
                new ArrayList<>(service.extractKeywords(text, "eng", 2).keySet()));
    }

    @Test
    void emptyTextGivesNoKeywords() {
        assertTrue(service.extractKeywords("", "eng", 10).isEmpty());
    }
}
