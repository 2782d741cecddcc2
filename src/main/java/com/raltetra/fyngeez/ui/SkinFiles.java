package com.raltetra.fyngeez.ui;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class SkinFiles {

    /**
     * Writes the skin's serialized text to dest. A failure is printed and passed on to the caller.
     */
    public static void saveSkin(Skin skin, File dest) throws IOException {
        FileOutputStream fout = null;
        InputStream ins = null;
        try {
            String json = new com.google.gson.Gson().toJson(skin);
            fout = new FileOutputStream(dest);
            ins = new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
            byte[] buffer = new byte[1024];
            int read;
            while ((read = ins.read(buffer)) > 0) {
                fout.write(buffer, 0, read);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (fout != null) {
                fout.flush();
                fout.close();
            }
            if (ins != null) {
                ins.close();
            }
        }
    }

    /**
     * Reads the file as UTF-8 and adds a newline after every line, the last one included, before
     * passing the text to Gson with Skin.class.
     */
    public static Skin loadSkin(File file) throws IOException {
        StringBuilder builder = new StringBuilder();
        FileInputStream fin = new FileInputStream(file);
        BufferedReader reader = new BufferedReader(new InputStreamReader(fin, StandardCharsets.UTF_8));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
                builder.append("\n");
            }
        } finally {
            reader.close();
        }
        String json = builder.toString();
        return new com.google.gson.Gson().fromJson(json, Skin.class);
    }
}
