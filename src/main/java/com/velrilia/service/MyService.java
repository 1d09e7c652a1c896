package com.velrilia.service;

import android.app.Service;

/**
 * Base of the app's services.
 */
public abstract class MyService extends Service {
}
