package com.velrilia.activity.conctoller;

import android.support.v4.app.Fragment;

/**
 * Base of the tab and page fragments. They are hosted by FragmentActivity screens through
 * getSupportFragmentManager(), so this is a support-library Fragment.
 */
public class MyFragment extends Fragment {

}
