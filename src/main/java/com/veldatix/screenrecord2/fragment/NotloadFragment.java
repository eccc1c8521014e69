/*
 * Declares no members, so it behaves exactly like BaseFileFragment.
 */
package com.veldatix.screenrecord2.fragment;

public class NotloadFragment extends BaseFileFragment {

}
