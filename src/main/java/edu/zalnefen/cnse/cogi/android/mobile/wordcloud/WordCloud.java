package edu.zalnefen.cnse.cogi.android.mobile.wordcloud;

import android.content.Context;

import edu.zalnefen.cnse.cogi.android.mobile.asr.AsrWord;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.PersonalizationPreferences;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Represents a cloud of words built from a transcript
 */
public class WordCloud {

    public static final float MIN_WORD_WEIGHT = 0.1f;
    /**
     * List of weak words that get no weight in the cloud
     */
    private static final Set<String> WEAK_WORDS =
            new HashSet<>(
                    Arrays.asList(
                            "a",
                            "a.",
                            "able",
                            "about",
                            "across",
                            "after",
                            "again",
                            "although",
                            "am",
                            "an",
                            "and",
                            "around",
                            "are",
                            "as",
                            "at",
                            "also",
                            "and",
                            "b",
                            "be",
                            "because",
                            "been",
                            "before",
                            "between",
                            "but",
                            "by",
                            "can",
                            "can't",
                            "could",
                            "crosstalk",
                            "did",
                            "didn't",
                            "do",
                            "does",
                            "don",
                            "don't",
                            "done",
                            "e",
                            "especially",
                            "for",
                            "from",
                            "g",
                            "g.",
                            "gave",
                            "ge",
                            "get",
                            "give",
                            "go",
                            "goes",
                            "going",
                            "got",
                            "had",
                            "have",
                            "having",
                            "he",
                            "he's",
                            "her",
                            "here",
                            "here's",
                            "hey",
                            "him",
                            "hm",
                            "how",
                            "i",
                            "i.",
                            "i'd",
                            "i'd.",
                            "i'll",
                            "i'm",
                            "i'm",
                            "i've",
                            "if",
                            "in",
                            "inaudible",
                            "inter",
                            "into",
                            "is",
                            "it",
                            "it's",
                            "j.",
                            "just",
                            "kinda",
                            "knew",
                            "know",
                            "let",
                            "let's",
                            "lets",
                            "like",
                            "look",
                            "lot",
                            "lots",
                            "m",
                            "m.",
                            "made",
                            "many",
                            "me",
                            "mm",
                            "mmhm",
                            "moreover",
                            "my",
                            "no",
                            "noise",
                            "not",
                            "nt",
                            "of",
                            "oh",
                            "ok",
                            "okay",
                            "on",
                            "only",
                            "onto",
                            "or",
                            "other",
                            "our",
                            "previously",
                            "rd",
                            "re",
                            "s",
                            "said",
                            "saw",
                            "say",
                            "says",
                            "see",
                            "sees",
                            "she",
                            "should",
                            "since",
                            "so",
                            "some",
                            "sound",
                            "sure",
                            "t",
                            "take",
                            "that",
                            "that'd",
                            "that's",
                            "the",
                            "their",
                            "them",
                            "then",
                            "there",
                            "there.",
                            "these",
                            "they",
                            "they're",
                            "this",
                            "those",
                            "to",
                            "too",
                            "us",
                            "use",
                            "using",
                            "ve",
                            "w",
                            "w.",
                            "want",
                            "was",
                            "we",
                            "we're",
                            "we've",
                            "well",
                            "went",
                            "were",
                            "will",
                            "what",
                            "what's",
                            "when",
                            "where",
                            "whereas",
                            "which",
                            "who",
                            "who's",
                            "why",
                            "won",
                            "would",
                            "while",
                            "will",
                            "with",
                            "would",
                            "y",
                            "ya",
                            "yep",
                            "yeah",
                            "yes",
                            "you",
                            "you'd",
                            "you're",
                            "your",
                            "yup"));
    /**
     * List of words and their weight for the cloud
     */
    private List<Entry> words;

    private WordCloud() {
        this.words = new LinkedList<>();
    }

    /**
     * Creates a word cloud from the list of AsrWord objects which are a result of converting the
     * ASR output. The weight of each word counts the number of usages as well as the word length
     * and/or some other criteria
     *
     * @param context Context which is used to determine max number of words
     * @param asrWords Words from the ASR output
     * @return Created word cloud
     */
    public static WordCloud create(Context context, final AsrWord[] asrWords) {
        WordCloud cloud = new WordCloud();
        int counter = 0;
        for (AsrWord asrWord : asrWords) {
            final String word = asrWord.getWord();
            if (word == null) {
                continue;
            }
            // Counts only non-null words; an entry's order is this count at its first occurrence,
            // since later occurrences reuse the existing entry and drop currentEntry.
            ++counter;
            WordCloud.Entry currentEntry = new WordCloud.Entry(word, counter);
            WordCloud.Entry entry = null;
            // Entry words are lowercased, so "The" and "the" merge into one entry whose weight
            // sums over all occurrences. This linear scan costs distinct words times total words.
            for (WordCloud.Entry cloudEntry : cloud.words) {
                if (cloudEntry.getWord().equals(currentEntry.getWord())) {
                    entry = cloudEntry;
                    break;
                }
            }
            if (entry == null) {
                entry = currentEntry;
                cloud.words.add(entry);
            }
            // Per-occurrence weight by length: over 6 characters 20, 5 to 6 characters 10, 4
            // characters 2, shorter 1; weak words 0.
            float weight = 1;
            // WEAK_WORDS holds lowercase forms, so the word is lowercased before the lookup.
            if (WEAK_WORDS.contains(word.toLowerCase())) {
                weight = 0;
            } else if (word.length() > 6) {
                weight = 20;
            } else if (word.length() > 4) {
                weight = 10;
            } else if (word.length() > 3) {
                weight = 2;
            }
            // Single-character words are cut to a tenth.
            if (word.length() < 2) {
                weight *= 0.1;
            }
            if (word.length() > 0) {
                final String firstLetter = word.substring(0, 1);
                // Counts as capitalized whenever the first character is unchanged by toUpperCase,
                // which also holds for digits and punctuation. Example: "Meeting" adds 20 * 5 =
                // 100, "x" adds 1 * 0.1 = 0.1.
                if (firstLetter.equals(firstLetter.toUpperCase())) {
                    weight *= 5;
                }
            }
            // Compared on the original case: "cogi" adds 2 * 10 = 20, while "Cogi" gets the
            // capital bonus instead and adds 2 * 5 = 10.
            if (word.equals("cogi")) {
                weight *= 10;
            }
            entry.weight += weight;
            // Start and end are each taken from the first occurrence that has one, so they may
            // come from different occurrences.
            if (entry.startTime == null && asrWord.getStartTime() != null) {
                entry.startTime = asrWord.getStartTime();
            }
            if (entry.endTime == null && asrWord.getEndTime() != null) {
                entry.endTime = asrWord.getEndTime();
            }
        }
        // The list holds words in order of first appearance; this sorted copy only decides which
        // entries survive.
        Set<Entry> sortedSet = new TreeSet<>(cloud.words);
        Iterator<Entry> iterator = sortedSet.iterator();
        int maxWords = PersonalizationPreferences.WordCloudSize.get(context);
        // Lookup relies on Entry equals and hashCode, which include weight; weights no longer
        // change after the loop, so entries stay findable.
        Set<Entry> reducedSet = new HashSet<>(maxWords);
        int current = 0;
        while (current < maxWords && iterator.hasNext()) {
            reducedSet.add(iterator.next());
            ++current;
        }
        // Removing from the list, rather than returning the sorted set, keeps the surviving
        // entries in transcript order. A size of 0 empties the cloud.
        List<Entry> toRemove = new LinkedList<>();
        for (Entry entry : cloud.words) {
            if (!reducedSet.contains(entry)) {
                toRemove.add(entry);
            }
        }
        for (Entry entry : toRemove) {
            cloud.words.remove(entry);
        }
        return cloud;
    }

    /**
     * Convenience method that splits the list of AsrWords into specified number of parts and
     * creates a WordCloud for each of the parts
     *
     * @param context Context which is used to determine max number of words
     * @param asrWords Words from the ASR output
     * @param numberOfClouds Number of clouds to create
     * @return Array of created word clouds
     */
    public static WordCloud[] create(
            Context context, final AsrWord[] asrWords, int numberOfClouds) {
        // Each cloud except the last gets length / numberOfClouds words; the last also takes the
        // remainder. Example: 10 words in 3 clouds gives 3, 3 and 4 words starting at 0, 3 and 6.
        // With fewer words than clouds every cloud but the last is empty. numberOfClouds 0 returns
        // an empty array without dividing.
        WordCloud[] clouds = new WordCloud[numberOfClouds];
        for (int i = 0; i < numberOfClouds; ++i) {
            AsrWord[] selectedWords;
            if (i == numberOfClouds - 1) {
                selectedWords =
                        new AsrWord
                                [asrWords.length - asrWords.length / numberOfClouds * i];
            } else {
                selectedWords = new AsrWord[asrWords.length / numberOfClouds];
            }
            System.arraycopy(
                    asrWords,
                    asrWords.length / numberOfClouds * i,
                    selectedWords,
                    0,
                    selectedWords.length);
            clouds[i] = create(context, selectedWords);
        }
        return clouds;
    }

    /**
     * Number of words in this cloud
     *
     * @return Number of words
     */
    public int getWordCount() {
        return words.size();
    }

    /**
     * Return a word from this cloud
     *
     * @param i Index of the word to return
     * @return Word as an Entry
     */
    public Entry getWord(int i) {
        return words.get(i);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        WordCloud wordCloud = (WordCloud) o;
        // Equal only when both clouds hold equal entries in the same order.
        return words.equals(wordCloud.words);
    }

    @Override
    public int hashCode() {
        return words.hashCode();
    }

    @Override
    public String toString() {
        return "WordCloud{" +
                "words=" + words +
                '}';
    }

    /**
     * One entry in the word cloud
     */
    public static class Entry implements Comparable {

        /**
         * Word which this entry represents
         */
        private String word;
        /**
         * Order in the transcript in which this word appears
         */
        private int order;
        /**
         * Weight of the word, summed over its usages in the transcript
         */
        private float weight = 0;
        /**
         * Start time of the word in the transcript (can be null)
         */
        private Double startTime;
        /**
         * End time of the word in the transcript (can be null)
         */
        private Double endTime;

        /**
         * Constructor
         *
         * @param word Word being represented
         * @param order The order of the word in the transcript
         */
        Entry(String word, int order) {
            // Lowercased so case variants share one entry; the word must not be null.
            this.word = word.toLowerCase();
            this.order = order;
        }

        /**
         * Return the word being represented by this entry
         *
         * @return Word string
         */
        public String getWord() {
            return word;
        }

        /**
         * Return the weight of this entry. The weight is calculated based on the word popularity in
         * the transcript
         *
         * @return Weight of the word
         */
        public float getWeight() {
            return weight;
        }

        /**
         * Return start time of the word in the transcript if set
         *
         * @return Start time or null if not defined
         */
        public Double getStartTime() {
            return startTime;
        }

        /**
         * Return end time of the word in the transcript if set
         *
         * @return End time or null if not defined
         */
        public Double getEndTime() {
            return endTime;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            WordCloud.Entry entry = (WordCloud.Entry) o;
            // Equality and hashing include weight, so an entry must not change weight while held
            // in a hashed set.
            return order == entry.order &&
                    Float.compare(entry.weight, weight) == 0 &&
                    word.equals(entry.word);
        }

        @Override
        public int hashCode() {
            int result = word.hashCode();
            result = 31 * result + order;
            result = 31 * result + (weight != +0.0f ? Float.floatToIntBits(weight) : 0);
            return result;
        }

        @Override
        public int compareTo(Object o) {
            WordCloud.Entry otherEntry = (WordCloud.Entry) o;
            // Sorts descending: higher weight first, and among equal weights the larger order
            // (later first appearance) first. Order only breaks ties between equal weights.
            int result = Float.compare(otherEntry.weight, this.weight);
            if (result != 0) {
                return result;
            }
            return Integer.compare(otherEntry.order, this.order);
        }

        @Override
        public String toString() {
            return "Entry{" +
                    "word='" + word + '\'' +
                    ", order=" + order +
                    ", weight=" + weight +
                    '}';
        }
    }

}
