/*
 * Saves and restores the shared static table ControlerConstant.UserCustom through custom.txt in
 * the app's files directory. SaveCustom writes one line per first index with each entry's two
 * values as "a,b;", and LoadCustom reads the lines back into the same positions. I/O exceptions
 * are dropped silently; a missing file on load leaves the table unchanged.
 */
package com.telvatec.treadmill.util;

import com.telvatec.treadmill.application.MyApplication;
import com.telvatec.treadmill.controler.ControlerConstant;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class CustomDataUtil {
	public static void SaveCustom() {
		try {
	        File outfile = new File(MyApplication.getContext().getFilesDir(), "custom.txt");  
            
            FileWriter fw = new FileWriter(outfile);  
            for(int i =0;i < ControlerConstant.UserCustom.length;i++){
            	for(int j = 0;j < ControlerConstant.UserCustom[i].length;j++){
            		// Example: a row holding pairs (3,10) and (5,20) is written as "3,10;5,20;"
            		// followed by CRLF.
            		fw.write(ControlerConstant.UserCustom[i][j][0] + "," + ControlerConstant.UserCustom[i][j][1] + ";");
            	}
            	fw.write("\r\n");
            }
                
            fw.close();  
		} catch (IOException e) {
		}        
    }

    public static void LoadCustom() {
        try {
        	File infile = new File(MyApplication.getContext().getFilesDir(), "custom.txt");  
            
            BufferedReader br = new BufferedReader(new FileReader(infile));  
            String buf;
            int i = 0;
            while( (buf = br.readLine()) != null){
            	// readLine strips the CRLF and split drops the trailing empty token after the last
            	// ';', so j runs once per saved pair. Tokens without exactly two parts are
            	// skipped, and those entries keep their current values.
            	String[] data = buf.split(";");
            	for(int j = 0;j < data.length;j++){
            		String[] key = data[j].split(",");
            		if(key != null && key.length == 2){
            			ControlerConstant.UserCustom[i][j][0] = Short.parseShort(key[0]);
            			ControlerConstant.UserCustom[i][j][1] = Short.parseShort(key[1]);
            		}
            	}
            	i++;
            }
                
            br.close();  
		} catch (IOException e) {
		}        
    }
}
