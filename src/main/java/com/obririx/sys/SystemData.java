/*
 * Persists game settings, account values and a per-install serial as key-value pairs in a private
 * SharedPreferences file, and each getter supplies a default when its key is missing. Constructing
 * it restores any saved language as the default locale, and setLanguage stores and applies a new
 * one at once.
 */
package com.obririx.sys;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;
import java.util.Locale;

/**
 * The game's stored settings, kept in the app's SharedPreferences so that they survive a restart.
 */
public class SystemData {
	private static final String PREF_NAME = "SystemData";

	private final SharedPreferences m_pref;

	public SystemData(Activity activity) {
		m_pref = activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// An unset language reads as empty, which leaves the current default locale unchanged.
		String language = m_pref.getString("language", "");
		if (!language.isEmpty()) {
			Locale.setDefault(Locale.forLanguageTag(language));
		}
	}

	/**
	 * apply() updates the in-memory preferences at once and writes to disk in the background, so a
	 * getter called right after sees the new value.
	 */
	private void put(String key, String value) {
		m_pref.edit().putString(key, value).apply();
	}

	public String getScheme() {
		return m_pref.getString("scheme", "");
	}

	public void setScheme(String scheme) {
		put("scheme", scheme);
	}

	public String getAdxId() {
		return m_pref.getString("adxId", "");
	}

	public void setAdxId(String id) {
		put("adxId", id);
	}

	public String getInitializeUrl() {
		return m_pref.getString("initializeUrl", "");
	}

	public void setInitializeUrl(String url) {
		put("initializeUrl", url);
	}

	public String getUserId() {
		return m_pref.getString("userId", "");
	}

	public void setUserId(String id) {
		put("userId", id);
	}

	public String getUserToken() {
		return m_pref.getString("userToken", "");
	}

	public void setUserToken(String token) {
		put("userToken", token);
	}

	public boolean getSoundOff() {
		// Only a stored 1 means sound off; the default 0 and any other number mean sound on.
		return m_pref.getInt("soundOff", 0) == 1;
	}

	public void setSoundOff(int soundOff) {
		m_pref.edit().putInt("soundOff", soundOff).apply();
	}

	public float getBgmVolume() {
		// Volumes default to 1.0f when never set, and nothing here limits the range a caller
		// stores.
		return m_pref.getFloat("bgmVolume", 1.0f);
	}

	public void setBgmVolume(float volume) {
		m_pref.edit().putFloat("bgmVolume", volume).apply();
	}

	public float getSeVolume() {
		return m_pref.getFloat("seVolume", 1.0f);
	}

	public void setSeVolume(float volume) {
		m_pref.edit().putFloat("seVolume", volume).apply();
	}

	public int getInfoDialog() {
		return m_pref.getInt("infoDialog", 0);
	}

	public void setInfoDialog(int flag) {
		m_pref.edit().putInt("infoDialog", flag).apply();
	}

	public String getCurrency() {
		return m_pref.getString("currency", "");
	}

	public void setCurrency(String currency) {
		put("currency", currency);
	}

	public String getInitialCurrency() {
		return m_pref.getString("initialCurrency", "");
	}

	public void setInitialCurrency(String currency) {
		put("initialCurrency", currency);
	}

	public void setLanguage(String language) {
		put("language", language);
		Locale.setDefault(Locale.forLanguageTag(language));
	}

	public String getDeepParam() {
		return m_pref.getString("deepParam", "");
	}

	public void setDeepParam(String deepParam) {
		put("deepParam", deepParam);
	}

	/** A serial made once per install, then always the same. */
	public long getSerial() {
		if (!m_pref.contains("serial")) {
			// Masking with Long.MAX_VALUE clears the sign bit, so the serial is never negative: a
			// draw of -1 becomes Long.MAX_VALUE.
			m_pref.edit().putLong("serial", new SecureRandom().nextLong() & Long.MAX_VALUE).apply();
		}
		// The value put above is already in memory, so this read returns it rather than the 0
		// default.
		return m_pref.getLong("serial", 0);
	}
}
