// Stand-in for the Flutter embedding's FlutterActivity: creates the engine when the activity is
// created and hands it to configureFlutterEngine, as the real embedding does. No Dart UI is shown.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configureFlutterEngine(FlutterEngine(this).also { flutterEngine = it })
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
