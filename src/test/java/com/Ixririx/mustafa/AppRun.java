/*
 * run reads every line of the file named by the intents property and skips blank lines and lines
 * starting with #. It turns each remaining line into an Intent with parse, starts it on one shared
 * AndroidHost, lets the host run until idle, then prints with describe the broadcasts added since
 * the previous line. The printed counter is the only state kept across lines: host.broadcasts
 * keeps growing, so each line prints only its own new entries.
 */
package com.Ixririx.mustafa;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

/**
 * The app's start: runs the intents of the file named by -Dintents, one a line, as Android would,
 * and prints each local broadcast that the app sends. A line holds the service's simple class
 * name, the action or "-", then extras as full-name=value.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void run() throws Exception {
        AndroidHost host = new AndroidHost();
        int printed = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("intents")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            host.start(parse(host.app, line));
            host.runUntilIdle();
            for (; printed < host.broadcasts.size(); printed++)
                System.out.println(describe(host.broadcasts.get(printed)));
        }
    }

    static Intent parse(Context context, String line) throws ClassNotFoundException {
        // Words are split on runs of whitespace, so no value may hold a space; a line needs at
        // least the class name and the action word, or reading words[1] throws.
        String[] words = line.split("\\s+");
        // An unknown class name throws ClassNotFoundException, which ends the whole run.
        Intent intent = new Intent(context, Class.forName("com.Ixririx.mustafa." + words[0]));
        if (!words[1].equals("-"))
            intent.setAction(words[1]);
        for (String extra : Arrays.copyOfRange(words, 2, words.length)) {
            // Only the first '=' splits, so "x=a=b" gives name "x" and value "a=b"; an extra with
            // no '=' makes indexOf return -1 and substring throw.
            String name = extra.substring(0, extra.indexOf('='));
            String value = extra.substring(name.length() + 1);
            // Types are tried in this order: "true" or "false" become booleans, digits ending in L
            // become longs ("300L" gives 300, while a plain "300" stays a string), "@array/name"
            // becomes that array's resource id, and "[a,b]" becomes a string list, with "[]"
            // giving an empty list rather than a list holding one empty string.
            if (value.equals("true") || value.equals("false"))
                intent.putExtra(name, Boolean.parseBoolean(value));
            else if (value.matches("\\d+L"))
                intent.putExtra(name, Long.parseLong(value.substring(0, value.length() - 1)));
            else if (value.startsWith("@array/"))
                intent.putExtra(name, context.getResources().getIdentifier(value.substring(7), "array", context.getPackageName()));
            else if (value.startsWith("[") && value.endsWith("]"))
                intent.putStringArrayListExtra(name, new ArrayList<>(value.length() == 2 ? Arrays.<String>asList()
                        : Arrays.asList(value.substring(1, value.length() - 1).split(","))));
            else
                intent.putExtra(name, value);
        }
        return intent;
    }

    static String describe(Intent intent) {
        // Expects every broadcast to carry an action, since the line starts with it.
        StringBuilder line = new StringBuilder(intent.getAction());
        Bundle extras = intent.getExtras();
        // Names are sorted so the printed line does not depend on the Bundle's order, giving for
        // example "act a=1 b=x".
        if (extras != null)
            for (String name : new TreeSet<>(extras.keySet()))
                line.append(' ').append(name).append('=').append(extras.get(name));
        return line.toString();
    }
}
