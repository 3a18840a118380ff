/*
 * Entry activity: it hands itself to the ModelApp application object, runs its init, and then
 * shows the shared container layout as the whole screen.
 */
package ru.brinovia.quest.room;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the manifest to name ModelApp as the application class, or it throws.
        ModelApp app = ((ModelApp)getApplication());
        app.activity = this;
        app.init();
        setContentView(ModelApp.lContainerLayout);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
