// Stand-in for React Native's ReactApplicationContext: the app's Context as React Native hands it on.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper

class ReactApplicationContext(context: Context) : ContextWrapper(context)
