/*
 * Holds process-wide data for the Greece4all screens: the downloaded languages and cities, and the
 * language the cities were loaded for. getInstance creates the single instance on first use. The
 * getters return the live lists, so callers fill and read them in place.
 */
package com.lorlerex.gogreece;

import com.lorlerex.gogreece.classes.G4ACity;
import com.lorlerex.gogreece.classes.G4ALanguage;
import com.lorlerex.gogreece.classes.Language;

import java.util.ArrayList;

public class GoGreeceSingleton {

    private static GoGreeceSingleton instance;

    private ArrayList<G4ALanguage> g4aLanguages = new ArrayList<G4ALanguage>();
    private ArrayList<G4ACity> g4aCities = new ArrayList<G4ACity>();
    /**
     * Starts at zero until setLoadedG4ALanguage is called.
     */
    private int loadedLanguage;

    private GoGreeceSingleton() {
    }

    public static GoGreeceSingleton getInstance() {
        if (instance == null)
            instance = new GoGreeceSingleton();

        return instance;
    }

    /**
     * Returns the first language whose code, passed through
     * Language.reversePushNotificationLocaleCode, equals langCode. Returns null when none match or
     * the list is empty.
     */
    public G4ALanguage findLanguageFromCode(int langCode) {

        for (G4ALanguage l : g4aLanguages) {
            if (Language.reversePushNotificationLocaleCode(l.getLanguageCode()) == langCode)
                return l;
        }

        return null;
    }

    public ArrayList<G4ALanguage> getG4aLanguages() {
        return g4aLanguages;
    }

    public ArrayList<G4ACity> getG4aCities() {
        return g4aCities;
    }

    public int getLoadedG4ALanguage() {
        return loadedLanguage;
    }

    public void setLoadedG4ALanguage(int loadedG4ALanguage) {
        this.loadedLanguage = loadedG4ALanguage;
    }

}
