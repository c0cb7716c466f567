/*
 * Builds a seed-dependent permutation of 94 printable ASCII characters and maps text back through
 * it. shuffle fills the shuffled table group by group, with 10 digits, 26 upper-case letters, 26
 * lower-case letters and 32 symbols, so each character stays within its own class. unshuffle
 * replaces every character found at shuffled[j] with alphabet[j].
 */
package com.lordara.license.crypto;

/**
 * 시드값으로 섞은 문자표를 이용해 섞인 문자열을 원래 문자로 되돌린다.
 */
public final class AlphabetShuffler{
	public char[] alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~".toCharArray();
	public char[] shuffled = new char[94];

	public AlphabetShuffler(int rss){
		shuffle(rss);
	}
	
	public final String unshuffle(String sessionString){
		if(sessionString != null && sessionString.length() != 0){
			StringBuffer sb = new StringBuffer();
			for(int i = 0; i < sessionString.length(); i++){
				int j = 0;
				while(j < shuffled.length){
					if(shuffled[j] == sessionString.charAt(i)){
						sb.append(alphabet[j]);
						break;
					}
					j++;
				}
				if(j == shuffled.length){
					// A character absent from the table becomes NUL, so the output always has the
					// same length as the input.
					sb.append((char)0);
				}
			}
			return sb.toString();			
		}
		// Null or empty input is returned unchanged.
		return sessionString;
	}

	public final void shuffle(int rss){
		E2ERandom random = new E2ERandom();
		random.init(rss);
		int[] ranges = new int[4];
		ranges[0] = 10;
		ranges[1] = 26;
		ranges[2] = 26;
		ranges[3] = 32;
		String ranString = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~";
		int r = 0;
		for(int k = 0; k < 4; k++){
			int range = ranges[k];
			for(int i = 0; i < range; i++){
				// ranges[k] counts the characters of the current group that are still unused, and
				// these sit at the front of ranString because earlier groups were already removed;
				// j therefore picks one of them, and the substring step removes it so it cannot be
				// picked twice.
				int j = random.next() % ranges[k];
				shuffled[r++] = ranString.charAt(j);
				ranges[k]--;
				ranString = ranString.substring(0, j) + ranString.substring(j+1);
			}
		}
	}
}
