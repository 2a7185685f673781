/*
 * Finds whole-word, case-insensitive occurrences of a word list in a text with an Aho-Corasick
 * trie and turns them into a range map that counts matches. Each match is widened by includeReach
 * chars on both sides before it is merged into the map.
 */
package com.meltelin.artifact.analysis.preprocess.filter.matcher;

import com.meltelin.artifact.analysis.preprocess.filter.range.IntegerDiscreteRangeMap;

import java.util.Collection;

import org.ahocorasick.trie.Emit;
import org.ahocorasick.trie.Trie;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StringMatchGeneratorAhoCorasick {

    private static final Logger log = LoggerFactory.getLogger(StringMatchGeneratorAhoCorasick.class);

    private final Trie trie;
    private final Integer includeReach;

    public StringMatchGeneratorAhoCorasick(Collection<String> wordlist, Integer includeReach) {
        Trie.TrieBuilder trieBuilder = Trie.builder().ignoreCase().onlyWholeWords();
        trieBuilder.addKeywords(wordlist);
        trie = trieBuilder.build();
        this.includeReach = includeReach;
    }

    public IntegerDiscreteRangeMap<Integer> getMatchMap(CharSequence inputText) {
        IntegerDiscreteRangeMap<Integer> map = new IntegerDiscreteRangeMap<>();

        log.trace("Parsing input text.");
        Collection<Emit> emits = trie.parseText(inputText);

        log.trace("Putting [{}] emits into range-map.", emits.size());
        for (Emit emit : emits) {
            // Overlapping windows merge and their counts add; for example a match at 10..14 with
            // reach 5 covers 5..19, and a start can go negative near the beginning of the text.
            map.putCombining(emit.getStart() - includeReach, emit.getEnd() + includeReach, 1, Integer::sum);
        }

        return map;
    }

}
