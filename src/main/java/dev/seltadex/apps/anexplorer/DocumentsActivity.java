package dev.seltadex.apps.anexplorer;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import es.fileexplorer.filebrowser.ezfilemanager.R;

/**
 * The main screen: the roots and the directory of the picked root.
 */
public class DocumentsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_documents);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        com.welvelix.common.appupdate.UpdateController.getInstance().checkDaily(this);
    }
}
