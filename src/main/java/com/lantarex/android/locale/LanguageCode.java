/*
 * Lists fifteen language tags; each constant stores its lowercase tag, and toString returns that
 * tag instead of the constant name, so PT_BR prints as "pt-br".
 */
package com.lantarex.android.locale;

public enum LanguageCode {
	
	DE      ("de"),
	EN_US   ("en-us"),
	ES      ("es"),
	ES_SP   ("es-sp"),
	FI      ("fi"),
	FR      ("fr"),
	IT      ("it"),
	NL      ("nl"),
	PT_BR   ("pt-br"),
	PT_PT   ("pt-pt"),
	SV_SE   ("sv-se"),
	TR      ("tr"),
	JA      ("ja"),
	ZH_HANS ("zh-hans"),
	ZH      ("zh");
	
			
	public final String tag;
	
	LanguageCode(String tag){ this.tag = tag; }
	
	public String toString( ){ return tag; }

}
