package ru.brinovia.quest;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
