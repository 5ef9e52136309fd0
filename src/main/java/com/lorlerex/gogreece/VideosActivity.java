package com.lorlerex.gogreece;

// Placeholder until its screen is written.
public class VideosActivity extends CustomActivity {
}
