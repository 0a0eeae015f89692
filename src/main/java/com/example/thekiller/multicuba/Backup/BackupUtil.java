/*
 * Persists backup text to a file and reads it back as a SavedData. save writes the string exactly
 * as given. load expects the file to hold text that CypherPHP decrypts with the default key into
 * JSON with a configuration object and a recharges array.
 */
package com.example.thekiller.multicuba.Backup;

import com.example.thekiller.multicuba.Configuration.DefaultConfiguration;
import com.example.thekiller.multicuba.Cypher.CypherPHP;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class BackupUtil {

    public static void save(String path, String json) throws IOException {
        // getBytes uses the platform default charset, and load builds its String the same way, so
        // both sides agree on one device.
        byte[] contents = json.getBytes();//enter the bytes you want to write to the file
        FileOutputStream fo = new FileOutputStream(new File(path));
        fo.write(contents);
        fo.flush();
        fo.close();
    }

    public static SavedData load(String path) throws IOException, JSONException {
        File file=new File(path);
        byte[] buffer = new byte[(int) file.length()];
        FileInputStream f = new FileInputStream(file);
        int numberElements=f.read(buffer);
        f.close();
        if(numberElements!=-1) {
            String material = new String(buffer);
            CypherPHP cypherPHP=new CypherPHP();
            // Throws JSONException if the decrypted text is not a JSON object carrying the keys
            // that SavedData and Configuration read.
            return new SavedData(new JSONObject(cypherPHP.decrypt(material, DefaultConfiguration.DEFAULT_ENCRYPTION_KEY)));
        }
        return null;
    }
}
