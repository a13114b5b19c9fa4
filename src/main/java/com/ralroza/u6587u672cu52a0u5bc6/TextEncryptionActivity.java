/*
 * 文本加密 (加密解密): AES-256-GCM with a key derived from the password (PBKDF2, random salt). The
 * output is Base64 of salt | iv | ciphertext; decrypting reads the same layout back, and GCM's tag
 * tells a wrong password or damaged text apart from a good one.
 */
package com.ralroza.u6587u672cu52a0u5bc6;

import android.os.Bundle;
import android.util.Base64;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.ralroza.ContainerTransition;
import com.ralroza.Theme;
import com.ralroza.ToolPage;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class TextEncryptionActivity extends AppCompatActivity {

	/**
	 * SALT (16 bytes) and IV (12 bytes, the GCM nonce) also fix the layout offsets: salt at 0–15,
	 * iv at 16–27, ciphertext from 28. ITERATIONS is the PBKDF2 round count.
	 */
	private static final int SALT = 16, IV = 12, ITERATIONS = 10000;

	private TextInputEditText input, password;
	private TextView resultText;
	/**
	 * Holds only the last successful output. run() clears it first, so 复制结果 after an error finds
	 * nothing to copy.
	 */
	private String result = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ContainerTransition.beforeCreate(this);
		super.onCreate(savedInstanceState);
		LinearLayout body = ToolPage.build(this, "文本加密", true);
		input = ToolPage.input(body, "输入明文或密文...", 5);
		password = ToolPage.input(body, "密码", 1);
		ToolPage.buttonRow(body,
				ToolPage.button(this, "加密", false, v -> run(true)),
				ToolPage.button(this, "解密", false, v -> run(false)),
				ToolPage.button(this, "粘贴", true, v -> input.append(ToolPage.paste(this))));
		LinearLayout card = ToolPage.card(body);
		resultText = ToolPage.addLabel(card, "", Theme.FONT_BODY_LARGE, Theme.onSurface);
		resultText.setTextIsSelectable(true);
		body.addView(ToolPage.button(this, "复制结果", true, v -> {
			if (result.isEmpty()) { Toast.makeText(this, "没有可复制的内容", Toast.LENGTH_SHORT).show(); return; }
			ToolPage.copy(this, result);
			Toast.makeText(this, "已复制到剪贴板", Toast.LENGTH_SHORT).show();
		}));
	}

	private void run(boolean encrypt) {
		String text = input.getText() == null ? "" : input.getText().toString();
		String pwd = password.getText() == null ? "" : password.getText().toString();
		result = "";
		if (text.isEmpty()) { show("请输入需要" + (encrypt ? "加密" : "解密") + "的文本", true); return; }
		if (pwd.isEmpty()) { show("请输入密码", true); return; }
		try {
			// Decryption trims white space around pasted text; encryption keeps the plain text as
			// it is. Bad Base64 or too-short input raises IllegalArgumentException. A wrong
			// password or a changed byte fails the GCM tag check with a GeneralSecurityException.
			result = encrypt ? encrypt(text, pwd) : decrypt(text.trim(), pwd);
			show(result, false);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			show(encrypt ? "加密失败" : "解密失败：密码错误或密文已损坏", true);
		}
	}

	private void show(String s, boolean error) {
		resultText.setText(s);
		resultText.setTextColor(error ? Theme.error : Theme.onSurface);
	}

	private static Cipher cipher(int mode, String pwd, byte[] salt, byte[] iv) throws GeneralSecurityException {
		// A 256-bit key is derived anew on each call. The same password and salt always give the
		// same key, which is why decrypt() reads the salt back from the input.
		PBEKeySpec spec = new PBEKeySpec(pwd.toCharArray(), salt, ITERATIONS, 256);
		byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
		// A 128-bit tag: on encryption doFinal appends 16 tag bytes to the ciphertext, and on
		// decryption it checks them before returning any plain text.
		c.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
		return c;
	}

	static String encrypt(String text, String pwd) throws GeneralSecurityException {
		// A fresh random salt and iv on every call means encrypting the same text twice gives
		// different output. For example "hi" gives 2 + 16 = 18 ciphertext bytes, 46 bytes in all
		// and 64 Base64 characters.
		SecureRandom rnd = new SecureRandom();
		byte[] salt = new byte[SALT], iv = new byte[IV];
		rnd.nextBytes(salt);
		rnd.nextBytes(iv);
		byte[] ct = cipher(Cipher.ENCRYPT_MODE, pwd, salt, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
		byte[] out = new byte[SALT + IV + ct.length];
		System.arraycopy(salt, 0, out, 0, SALT);
		System.arraycopy(iv, 0, out, SALT, IV);
		System.arraycopy(ct, 0, out, SALT + IV, ct.length);
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	static String decrypt(String b64, String pwd) throws GeneralSecurityException {
		byte[] in = Base64.decode(b64, Base64.DEFAULT);
		// Input of 28 bytes or fewer holds no ciphertext, and the IllegalArgumentException raised
		// here is caught by run().
		if (in.length <= SALT + IV) throw new IllegalArgumentException("too short");
		byte[] salt = new byte[SALT], iv = new byte[IV];
		System.arraycopy(in, 0, salt, 0, SALT);
		System.arraycopy(in, SALT, iv, 0, IV);
		// The ciphertext and tag are read in place by offset and length, with no copy.
		byte[] pt = cipher(Cipher.DECRYPT_MODE, pwd, salt, iv).doFinal(in, SALT + IV, in.length - SALT - IV);
		return new String(pt, StandardCharsets.UTF_8);
	}

	@Override
	public void onBackPressed() {
		ContainerTransition.close(this);
	}
}
