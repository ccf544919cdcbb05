/*
 * Stores English and Russian UI message texts keyed by language code and integer message id,
 * filled once in a static block, and returns the text for the device's default locale with English
 * as fallback.
 */
package com.elravo.fzmobile;

import android.util.SparseArray;

import java.util.HashMap;
import java.util.Locale;

/**
 * Localized messages container
 */
public final class LocalizedStrings {
    public static final int FUNZAY_AUTH_ERROR = 1;
    public static final int FUNZAY_HTTP_ERROR = 2;
    public static final int FUNZAY_RETRY_BUTTON = 3;
    public static final int FUNZAY_BACKTOGAME_BUTTON = 4;
    public static final int FUNZAY_SHARE_TITLE = 5;

    /**
     * Maps a language code such as "en" or "ru" to its id-indexed messages; it is only written
     * during static initialization.
     */
    private static HashMap<String, SparseArray<String>> messages = new HashMap<String, SparseArray<String>>();

    static {
    	SparseArray<String> en = new SparseArray<String>();
    	en.put(FUNZAY_AUTH_ERROR, "The request requires user authentication<br/>Please login.");
    	en.put(FUNZAY_HTTP_ERROR, "The page is inaccessible.<br/>Please, check your internet connection or try again later.");
    	en.put(FUNZAY_RETRY_BUTTON, "retry");
    	en.put(FUNZAY_BACKTOGAME_BUTTON, "back<br/>to game");
    	en.put(FUNZAY_SHARE_TITLE, "Share to\u2026");
    	messages.put(Locale.ENGLISH.getLanguage(), en);
    	SparseArray<String> ru = new SparseArray<String>();
    	ru.put(FUNZAY_AUTH_ERROR, 		"Запрос требует входа в систему.<br/>Пожалуйста, авторизуйтесь.");
		ru.put(FUNZAY_HTTP_ERROR, 		"Страница недоступна.<br/>Пожалуйста, проверьте Ваше интернет соединение или повторите запрос позднее.");
		ru.put(FUNZAY_RETRY_BUTTON, 	"повторить");
		ru.put(FUNZAY_BACKTOGAME_BUTTON, "назад<br/>в игру");
		ru.put(FUNZAY_SHARE_TITLE, "Отправить в\u2026");
		messages.put("ru", ru);
    }

    private LocalizedStrings() {
    }
    
	/**
	 * Looks up the default locale's table, falling back per id to English and then to an empty
	 * string; for example, with a German default locale id 3 yields "retry", and an unknown id
	 * such as 9 yields "" in any language.
	 */
	public static String get(int id) {
		String lang = Locale.getDefault().getLanguage();
		if (messages.containsKey(lang)) {
			return messages.get(lang).get(id, messages.get(Locale.ENGLISH.getLanguage()).get(id, ""));
		} else {
			return messages.get(Locale.ENGLISH.getLanguage()).get(id, "");
		}
	}
}
