/*
 * Adds nothing, so an activity launched under this name runs EntryActivity unchanged.
 */
package com.lanraro.fesco.wxapi;

public class WXPayEntryActivity extends EntryActivity {
}
