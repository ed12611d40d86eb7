/*
 * Detects a run of at least twelve BIP39 mnemonic words in a decoded buffer, checking each loaded
 * word list in turn. The constructor reads one list per language from classpath resources.
 * VerifyByteData decodes the buffer, splits it into words and tracks the current run of distinct
 * list words. The first list that yields a long enough run gives the result, whose start and
 * length are then located back in the buffer; anything else yields a failed result.
 */
package MeltaNix.Imaging.Artifacts;

import Common.Helper;
import Common.HelperCharset;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;

public final class BIP39Verifier {

    private static final int MIN_WORDS = 12;
    private static final String[] LANGUAGES = new String[] {
            "english",
            "portuguese"
    };
    /**
     * Holds one set per entry in LANGUAGES, in the same order.
     */
    private final HashSet<String>[] __WordsLists;
    
    public BIP39Verifier() {
    	__WordsLists = new HashSet[LANGUAGES.length];
    	for (int i = 0; i < LANGUAGES.length; i++) {
    		__WordsLists[i] = new HashSet<>();
        	// A missing or unreadable resource is ignored, leaving that language's set empty or
        	// partial.
        	try (InputStreamReader fstream = new InputStreamReader(Thread.currentThread().getContextClassLoader().getResourceAsStream("BIP39WordLists/" + LANGUAGES[i] + ".txt"))) {
                BufferedReader br = new BufferedReader(fstream);
                String strLine;
                while ((strLine = br.readLine()) != null) {
                    __WordsLists[i].add(strLine);
                }        	
            } catch (Exception e) {}
    	}
    }
    
    public BIP39Result VerifyByteData(ByteBuffer buffer, int startByte, long offset, HelperCharset charset) {
    	// split string into words using any non-word characters as separators
        try {
        	final String str = Helper.ConvertByteBufferToString(buffer, charset).toLowerCase();
        	final String[] words = str.split("\\W+");
            // Fewer than twelve tokens cannot hold a phrase, so the check stops early.
            if (words.length < MIN_WORDS)
                return FalseResult();

        	// Languages are tried in order, and the first one with a long enough run returns.
        	for (HashSet<String> wordsList : __WordsLists) {
        		boolean firstWordFinded = false;
        		int startCharPosition = 0;
                final ArrayList<String> usedWords = new ArrayList<>();

                for (int wordNumber = 0; wordNumber < words.length; wordNumber++) {
                    final String word = words[wordNumber];

                    // Tokens shorter than three characters are skipped without breaking the run.
                    if (word.length() < 3) {
                    	continue;
                    }

                    if (wordsList.contains(word)) {
                    	firstWordFinded = true;
                        if (usedWords.contains(word)) {
                            // drop the words preceding the earlier occurrence of this word
                            int index = usedWords.indexOf(word);
                        	for(int i = 0; i < index; i++)
                    			usedWords.remove(0);
                        	
                        	// The run now begins at the earlier occurrence, so the start is
                        	// searched again from the beginning of the text; the repeated word is
                        	// not added a second time.
                        	startCharPosition = str.indexOf(usedWords.get(0));
                        }
                        else
                            usedWords.add(word);
                    }
                    else {
                    	// A non-list word ends the search once the run already has twelve or more
                    	// words.
                    	if (usedWords.size() >= MIN_WORDS)
                    		break;

                    	if (firstWordFinded) {
                    		// sequence broken, start over after this word
                    		firstWordFinded = false;
                            usedWords.clear();
                    		
                    		// The next search for the start resumes just past the word that broke
                    		// the run.
                    		startCharPosition = str.indexOf(word, startCharPosition) + word.length();
                    	}
                    	else {
                    		// Before a run begins, a token whose remainder after the first
                    		// character is a list word is replaced by that remainder and examined
                    		// again, so 'xabandon' becomes 'abandon'.
                    		String wordWithoutFirstLetter = word.substring(1);
                    		if (wordsList.contains(wordWithoutFirstLetter)) {
                    			words[wordNumber] = wordWithoutFirstLetter;
                    			wordNumber--;
                            }
                    	}
                    }
                }
                if (usedWords.size() >= MIN_WORDS) {
                    int start, length;
                    // For UTF-16BE, the text is re-read as ASCII so that positions come out as
                    // byte offsets, found by searching for each word's UTF-16BE bytes; 'abandon'
                    // is searched as 14 bytes.
                    if (charset == HelperCharset.UTF16BE) {
                        byte[] strByteArray = Helper.ConvertByteBufferToString(buffer, HelperCharset.US_ASCII).
                                toLowerCase().
                                getBytes(StandardCharsets.US_ASCII);

                        byte[] firstWordByteArray = usedWords.get(0).
                                getBytes(StandardCharsets.UTF_16BE);
                        start = Helper.IndexOfByteArrayInByteArray(strByteArray, firstWordByteArray, startCharPosition);

                        byte[] lastWordByteArray = usedWords.get(usedWords.size() - 1).
                                getBytes(StandardCharsets.UTF_16BE);

                        length = Helper.IndexOfByteArrayInByteArray(strByteArray, lastWordByteArray, startCharPosition)
                                + lastWordByteArray.length
                                - start;
                    } else {
                        // Other charsets use character indexes as offsets. The length runs from
                        // the first word's start to the last word's end, so a start of 10 and a
                        // last word ending at 100 give a length of 90.
                        start = str.indexOf(usedWords.get(0), startCharPosition);

                        String lastWord = usedWords.get(usedWords.size() - 1);
                        length = str.indexOf(lastWord, start) + lastWord.length() - start;
                    }
                    // Adding startByte makes the start relative to the whole data.
                    return new BIP39Result(true, startByte + start, length, offset);
                }
        	}
        }
        catch (Exception e) {
        	// Any decoding or search failure gives a failed result.
        	return FalseResult();
        }

        return FalseResult();
    }
    
    private BIP39Result FalseResult() {
    	return new BIP39Result(false, 0, 0, -1);
    }
}
