package com.raltetra.fyngeez;

import android.content.Context;
import android.text.AutoText;
import android.text.TextUtils;
import android.view.View;

import com.raltetra.fyngeez.exception.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Look up suggestions corresponding to a word
 * 
 */
public class WordSuggester implements Dictionary.NodeCallback {
	/**
	 * Dictionaries feed candidates back through onNode; suggestions and unigramScores are kept in
	 * step, sorted by score, highest first.
	 */
	private String logTag = "Suggest";
	private static final int CHARSEQUENCE_INITIAL_CAPACITY = 32;
	private BinaryDictionary binaryDict;
	private UserDictionary bigramDict;
	private Dictionary userDict;
	private Dictionary contactDict;
	private Dictionary autoTextDict;
	private boolean autoTextEnabled;

	private boolean autoCorrect;
	private boolean capitalized;
	private boolean allCaps;

	private CharSequence lastInput;

	private final List<CharSequence> buffer = new ArrayList<CharSequence>();

	ArrayList<CharSequence> bigramSuggestions = new ArrayList<CharSequence>();

	private int maxSuggestions = 16;

	private int[] unigramScores = new int[maxSuggestions];
	/**
	 * 60 matches the bigram list limit set in onNode; each score belongs to the bigramSuggestions
	 * entry at the same index.
	 */
	private int[] bigramScores = new int[60];

	private int[] scores = new int[1280];
	private ArrayList<CharSequence> suggestions = new ArrayList<CharSequence>();

	private String lastWordLower;

	private ArrayList<CharSequence> builderPool = new ArrayList<CharSequence>();
	private int mode = 1;
	private Locale locale = Locale.getDefault();
	private boolean useSystemLanguage;
	private String lastPrevWord = "";

	public WordSuggester(Context context, int[] dictionary, Locale locale) {
		this.binaryDict = new BinaryDictionary(context, dictionary,
				1);
		DictionaryLoadTask.execute(binaryDict);
		fillPool();
	}

	public WordSuggester(Context context, File[] dictionaryFiles, Locale locale) {
		this.binaryDict = new BinaryDictionary(context, dictionaryFiles,
				1);
		DictionaryLoadTask.execute(binaryDict);
		fillPool();
	}

	/**
	 * Prefills maxSuggestions builders so the first lookups do not have to allocate.
	 */
	private void fillPool() {
		for (int i = 0; i < maxSuggestions; i++) {
			StringBuilder sb = new StringBuilder(getWordCapacity());
			builderPool.add(sb);
		}
	}

	/**
	 * keep the list of suggestions free of duplicates
	 */
	private void removeDuplicates() {

		List<CharSequence> suggests = suggestions;
		if (suggests.size() < 2)
			return;

		for (int i = 1; i < suggests.size(); i++) {
			final CharSequence suggest = suggests.get(i);
			boolean isDup = false;
			for (int j = 0; j < i; j++) {
				final CharSequence prevSuggest = suggests.get(j);
				if (TextUtils.equals(suggest, prevSuggest)) {
					isDup = true;
					break;
				}
			}
			if (isDup) {
				moveToPool(i);
				// Removal shifts the next entry into slot i, so i is stepped back to check it. The
				// earliest copy of a word is the one kept.
				i--;
			}
		}
	}

	public void setAutoTextEnabled(boolean enabled) {
		this.autoTextEnabled = enabled;
	}

	public void setUserDict(Dictionary userDict) {
		this.userDict = userDict;
	}

	public boolean isAutoCorrectReady() {
		return binaryDict != null && binaryDict.getSize() > 200000;
	}

	public boolean isFullDictionary() {
		return autoCorrect;
	}

	boolean isLoading() {
		if (binaryDict == null)
			return true;
		return binaryDict.isStopped();
	}

	public void clearSuggestions() {
		if (bigramDict != null) {
			if (buffer != null)
				buffer.clear();
			bigramDict.clear();
		}
	}

	/**
	 * Only StringBuilders return to the pool; String entries such as the typed word or autotext
	 * replacements are dropped.
	 */
	private void moveToPool(int indexToRemove) {
		CharSequence toRemove = suggestions.remove(indexToRemove);
		if (toRemove != null && toRemove instanceof StringBuilder) {
			builderPool.add(toRemove);
		}
	}

	public void setCorrectionMode(int mode) {
		this.mode = mode;
	}

	public void setAutoTextDict(Dictionary autoTextDict) {
		this.autoTextDict = autoTextDict;
	}

	public void setBigramDict(UserDictionary bigramDict) {
		this.bigramDict = bigramDict;
	}

	public void setContactDict(Dictionary contactDict) {
		this.contactDict = contactDict;
	}

	private boolean isSimilar(String user, CharSequence test) {
		if (user == null || test == null)
			return false;

		int usedLength = user.length();
		int testLength = test.length();
		int minLength = Math.min(usedLength, testLength);
		// Words of up to 2 chars always count as similar. Up to 4 need 2 matching positions,
		// longer ones more than a third: with 9 chars, 4. A user char equal to the next test char
		// counts as a transposition.
		if (minLength <= 2)
			return true;
		// within 1/3 of the length, or min of 2, are we similar?
		int sameCount = 0;
		int sameOrTransposedCount = 0;

		for (int i = 0; i < minLength; ++i) {
			final char userChar = CharNormalizer.normalize(user.charAt(i));
			if (userChar == CharNormalizer.normalize(test.charAt(i))) {
				++sameCount;
				++sameOrTransposedCount;
			} else if (i + 1 < testLength
					&& userChar == CharNormalizer.normalize(test.charAt(i + 1))) {
				++sameOrTransposedCount;
			}
		}

		final int transposedCount = Math.max(sameCount, sameOrTransposedCount);
		if (minLength <= 4)
			return transposedCount >= 2;
		return transposedCount > minLength / 3;
	}

	/**
	 * Collects the suggestions for the word being composed.
	 * 
	 * @return the suggestion list, the typed word first
	 */
	public List<CharSequence> getSuggestions(View view, WordComposer wComposer,
			boolean includeTypedWordIfValid, CharSequence prevWordForBigrams) {
		// Results are returned in an internal list that is cleared on the next call, so callers
		// must copy anything they keep.
		LanguageHandler.handleText(prevWordForBigrams);
		learnCommitted(prevWordForBigrams);

		WordComposer wc = new WordComposer(wComposer);
		// Lookup runs on an uncapitalized copy; the original's case flags are saved so onNode can
		// re-case each match.
		wc.setCapitalized(false);
		autoCorrect = false;

		capitalized = wComposer.isCapitalized();
		allCaps = wComposer.isAllUpperCase();
		// this causes the array to blank out any previous suggestions
		recycleBuilders(suggestions, maxSuggestions);

		Arrays.fill(unigramScores, 0);
		Arrays.fill(scores, 0);
		bigramSuggestions.clear();
		Arrays.fill(bigramScores, 0);

		lastInput = wc.getTypedWord();

		if (lastInput != null) {
			lastInput = lastInput.toString();
			lastWordLower = lastInput.toString().toLowerCase();
			LanguageHandler.handleLanguage(lastInput.toString(), 0, Dictionary.NgramType.UNIGRAM);
	
		} else
			lastWordLower = "";

		
		if (wc.size() >= 1) {
			if (bigramDict != null || userDict != null || contactDict != null) {
				if (bigramDict != null)
					bigramDict.getSuggestions(wc, this, scores);
				if (userDict != null) {
					userDict.getSuggestions(wc, this, scores);
				}
				if (contactDict != null) {
					contactDict.getSuggestions(wc, this, scores);
				}
				// in modes 2 and 3 a known word with several suggestions
				// turns auto-correct on
				if (suggestions.size() > 1 && isValidWord(lastInput)) {
					if (mode == 2
							|| mode == 3) {
						autoCorrect = true;
					}
				}
			}

			if (binaryDict != null) {
				// Runs after the bigram and user dictionaries, so all sources share one ranked
				// list and one score array.
				binaryDict.getSuggestions(wc, this, scores);
			}

			if ((mode == 2 || mode == 3)
					&& suggestions.size() > 0) {
				autoCorrect = true;
			}
		}

		if (lastInput != null)
			suggestions.add(0, lastInput.toString());

		// in modes 2 and 3, no auto-correct when the first suggestion is not
		// similar to the typed word
		if (wc.size() > 0 && suggestions.size() > 1
				&& (mode == 2 || mode == 3)) {
			if (!isSimilar(lastWordLower, suggestions.get(1))) {
				this.autoCorrect = false;
			}
		}
		// if we have autoText enabled, its replacement for a suggestion is
		// inserted right after that suggestion
		if (autoTextEnabled && view != null) {
			int limit = (mode == 1 ? 1 : 6);
			for (int i = 0; i < suggestions.size() && i < limit; ++i) {
				final String oldSuggestion = suggestions.get(i).toString()
						.toLowerCase();
				final String autoTextSuggestion = AutoText.get(oldSuggestion, 0,
						oldSuggestion.length(), view);

				boolean shouldAdd = autoTextSuggestion != null
						& !TextUtils
								.equals(autoTextSuggestion, suggestions.get(i));
				if (shouldAdd && i + 1 < suggestions.size()
						&& mode != 1) {
					// skip it if the next suggestion is already the same
					shouldAdd = !TextUtils.equals(autoTextSuggestion,
							suggestions.get(i + 1));
				}
				if (shouldAdd) {
					autoCorrect = true;
					suggestions.add(i + 1, autoTextSuggestion);
					// Autotext is checked for the first suggestion only in mode 1 and for up to 6
					// otherwise; each replacement goes right after its source.
					++i; // skip the added value
				}
			}
		}
		removeDuplicates();

		return suggestions;
	}

	// true if the given characters are the capitalized form of the
	// lowercase word
	private boolean isCapitalizedMatch(String word, char[] inArray,
			int inOffset, int inLength) {
		if (word == null || inArray == null)
			return false;

		int len = word.length();
		if (len != inLength || !Character.isUpperCase(inArray[inOffset]))
			return false;
		for (int i = 0; i < len; ++i) {
			// if it is ever different
			if (word.charAt(i) != Character.toLowerCase(inArray[inOffset + i]))
				return false;
		}

		return true;
	}

	// this gets called thru the interface to fill our list of suggestions from
	// the dictionaries
	@Override
	public boolean onNode(char[] inArray, int inOffset, int inLength,
			int frequency, int flags, Dictionary.NgramType type) {

		// Returns false only for null input; every other call returns true, whether or not the
		// word was kept.
		if (inArray == null)
			return false;

		ArrayList<CharSequence> sugg = suggestions;
		int[] sscores = unigramScores;
		int maxSuggestionSize = maxSuggestions;

		// filter through the bigram suggestions as well
		if (type == Dictionary.NgramType.BIGRAM) {
			sugg = bigramSuggestions;
			sscores = bigramScores;
			maxSuggestionSize = 60;
		}

		int pos = 0;

		// the capitalized form of the typed word goes first
		if (isCapitalizedMatch(lastWordLower, inArray, inOffset, inLength)) {
			// The capitalized form of the typed word is put at the top without a score check.
			pos = 0;

		} else {
			// passed score must be higher than one of the lower entries
			if (type == Dictionary.NgramType.UNIGRAM) {
				int bigramIndex = findBigramIndex(inArray, inOffset, inLength);
				// a word that is also a bigram suggestion is weighted by
				// that bigram's score
				if (bigramIndex >= 0) {
					type = Dictionary.NgramType.BIGRAM;
					int bscore = bigramScores[bigramIndex];
					// Factor runs from 1.2 (bigram score 0) to 1.5 (127): frequency 100 with
					// bigram score 127 becomes 150.
					frequency = (int) Math.round(frequency * (bscore / 127d * (1.5d - 1.2d) + 1.2d));

				}
			}
			// Not above the lowest kept score means no place in the list; with freshly zeroed
			// scores, frequency 0 never gets in.
			if (sscores[maxSuggestionSize - 1] >= frequency)
				return true;
			// see if it should be inserted
			while (pos < maxSuggestionSize) {
				if (sscores[pos] < frequency
						|| (sscores[pos] == frequency && inLength < sugg.get(
								pos).length())) {
					break;
				}
				pos++;
			}
		}

		if (pos >= maxSuggestionSize) {
			return true;
		}

		// Shifts lower scores down one slot, dropping the last; the list is trimmed to match
		// below.
		System.arraycopy(sscores, pos, sscores, pos + 1, maxSuggestionSize - pos
				- 1);

		sscores[pos] = frequency;
		// we reuse StringBuilders to minimize object allocation
		int poolSize = builderPool.size();

		StringBuilder sb = poolSize > 0 ? (StringBuilder) builderPool
				.remove(poolSize - 1) : new StringBuilder(
				getWordCapacity());
		sb.setLength(0);
		if (allCaps) {
			sb.append(new String(inArray, inOffset, inLength).toUpperCase());
		} else if (capitalized) {
			sb.append(Character.toUpperCase(inArray[inOffset]));

			if (inLength > 1) {
				sb.append(inArray, inOffset + 1, inLength - 1);
			}

		} else {
			sb.append(inArray, inOffset, inLength);
		}
		sugg.add(pos, sb);

		if (sugg.size() > maxSuggestionSize) {
			final CharSequence garbage = sugg.remove(maxSuggestionSize);
			if (garbage instanceof StringBuilder) {
				builderPool.add(garbage);
			}
		} else {
			// Skipped when the list was full and an entry had to be removed.
			LanguageHandler.handleLanguage(sb.toString(), flags, type);
		}
		return true;
	}

	/**
	 * Get the index of the bigram suggestion equal to the given characters
	 * 
	 * @return the index, or -1 if there is none
	 */
	private int findBigramIndex(char[] inArray, int inOffset, int inLength) {
		// Exact, case-sensitive match on length and each char.
		if (bigramSuggestions == null)
			return -1;
		int count = bigramSuggestions.size();
		for (int i = 0; i < count; ++i) {
			CharSequence word = bigramSuggestions.get(i);
			if (word.length() == inLength) {
				boolean matches = true;
				for (int j = 0; j < inLength; ++j) {
					if (word.charAt(j) != inArray[inOffset + j]) {
						matches = false;
						break;
					}
				}
				if (matches)
					return i;
			}

		}
		return -1;
	}

	public boolean isValidWord(CharSequence s) {
		if (s == null || s.length() == 0) {
			return false;
		}

		// A stopped binary dictionary is skipped; the autotext dictionary is never consulted.
		if (binaryDict != null && !binaryDict.isStopped()
				&& binaryDict.isValidWord(s)) {
			return true;
		}

		if (bigramDict != null && bigramDict.isValidWord(s)) {
			return true;
		}

		if (contactDict != null && contactDict.isValidWord(s)) {
			return true;
		}

		if (userDict != null && userDict.isValidWord(s)) {
			return true;
		}

		return false;
	}

	public int getWordCapacity() {
		return CHARSEQUENCE_INITIAL_CAPACITY;
	}

	// this makes sure we don't keep allocating strings again
	// this recycles the stringBuilders passed to it
	private void recycleBuilders(ArrayList<CharSequence> suggestions,
			int maxSize) {
		if (suggestions == null || builderPool == null)
			return;
		final List<CharSequence> pool = builderPool;
		int poolSize = pool.size();
		// Walks from the end and stops once the pool holds maxSize builders; the list is cleared
		// either way.
		for (int i = suggestions.size(); poolSize < maxSize && i > 0; --i) {
			final CharSequence garbage = suggestions.get(i - 1);
			if (garbage != null && garbage instanceof StringBuilder) {
				pool.add(garbage);
				poolSize++;
			}
		}
		if (poolSize == maxSize + 1) {
			Logger.warn(logTag, "String pool got too big: " + poolSize);

		}

		suggestions.clear();
	}

	public void setUseSystemLanguage(boolean useSystemLanguage) {
		this.useSystemLanguage = useSystemLanguage;
	}

	/**
	 * Called after a separator. The next word's suggestions come with its first char, through
	 * getSuggestions, where the bigram dictionary reports the words that followed the previous one.
	 */
	public void predictNextWord() {
	}

	/**
	 * prevWordForBigrams changes when the user commits a word: a known word is learned by the
	 * bigram dictionary, after the word before it, and becomes the context of the next lookups.
	 */
	private void learnCommitted(CharSequence prevWordForBigrams) {
		String prev = prevWordForBigrams == null ? "" : prevWordForBigrams.toString();
		if (bigramDict != null && !prev.equals(lastPrevWord)) {
			if (isValidWord(prev))
				bigramDict.addWord(prev);
			else if (isValidWord(prev.toLowerCase(locale)))
				bigramDict.addWord(prev.toLowerCase(locale));
			bigramDict.setPreviousWord(prev);
		}
		lastPrevWord = prev;
	}

	public void close() {
		Logger.log(logTag, "closeDictionaries");
		if (binaryDict != null) {
			binaryDict.stop();
			binaryDict = null;
		}

		// Runs before bigramDict is released, since clearSuggestions does nothing without a
		// bigramDict.
		clearSuggestions();

		if (contactDict != null) {
			contactDict.stop();
			contactDict = null;
		}

		if (userDict != null) {
			userDict.stop();
			userDict = null;
		}
		if (bigramDict != null) {
			bigramDict.stop();
			bigramDict = null;
		}
		if (autoTextDict != null) {
			autoTextDict.stop();
			autoTextDict = null;
		}
	}

	public void addWord(String word) {
		if (bigramDict != null && !TextUtils.isEmpty(word))
			bigramDict.addWord(word);
	}

}
