/*
 * Holds a race and its name in a fragment that is retained across configuration changes, so both
 * values survive activity recreation while the same fragment instance is kept.
 */
package com.sybelia.sailwear;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.sybelia.sailwearlibrary.Race;

public class RaceFragment extends Fragment {
    private Race race;
    private String name;

    public Race getRace() {
        return race;
    }

    public String getName() {
        return name;
    }

    public void setRace(Race race) {

        this.race = race;
    }

    public void setName(String name) {

        this.name = name;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }
}
