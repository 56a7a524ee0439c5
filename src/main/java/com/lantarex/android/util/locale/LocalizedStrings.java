/*
 * Holds one text per language in a fixed array and returns the one for a given language code; the
 * constructor's parameter order sets the index that forLocale reads.
 */
package com.lantarex.android.util.locale;

import com.lantarex.android.locale.LanguageCode;

/** One text in the app's fifteen languages, given in the order of the constructor's parameters. */
public class LocalizedStrings {
	private final String[] texts;

	public LocalizedStrings(String enUs, String de, String es, String esSp, String fi, String fr, String it, String ja,
			String nl, String ptBr, String ptPt, String svSe, String tr, String zh, String zhHans) {
		texts = new String[] {enUs, de, es, esSp, fi, fr, it, ja, nl, ptBr, ptPt, svSe, tr, zh, zhHans};
	}

	/**
	 * Each listed code reads its own slot, for example FI reads texts[4], and a code with no case
	 * falls back to texts[0], the enUs text.
	 */
	public String forLocale(LanguageCode code) {
		switch (code) {
		case DE: return texts[1];
		case ES: return texts[2];
		case ES_SP: return texts[3];
		case FI: return texts[4];
		case FR: return texts[5];
		case IT: return texts[6];
		case JA: return texts[7];
		case NL: return texts[8];
		case PT_BR: return texts[9];
		case PT_PT: return texts[10];
		case SV_SE: return texts[11];
		case TR: return texts[12];
		case ZH: return texts[13];
		case ZH_HANS: return texts[14];
		default: return texts[0];
		}
	}
}
