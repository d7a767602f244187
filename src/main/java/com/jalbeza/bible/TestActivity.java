package com.jalbeza.bible;

/**
 * An empty screen for trying things out.
 */
public class TestActivity extends BaseActivity {
}
