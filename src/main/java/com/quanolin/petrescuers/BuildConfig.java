package com.quanolin.petrescuers;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
