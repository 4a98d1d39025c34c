// Stand-in for androidx.media3's DataSourceBitmapLoader; only its constructor is called.
package androidx.media3.datasource

import android.content.Context
import androidx.media3.common.util.BitmapLoader

class DataSourceBitmapLoader(context: Context) : BitmapLoader
