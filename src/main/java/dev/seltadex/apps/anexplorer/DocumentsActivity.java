package dev.seltadex.apps.anexplorer;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import dev.seltadex.apps.anexplorer.ui.EzRateStarsDialogFragment;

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
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.documents_about, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_about) {
            startActivity(new Intent(this, AboutActivity.class));
            return true;
        } else if (item.getItemId() == R.id.menu_rate) {
            new EzRateStarsDialogFragment().show(getSupportFragmentManager(), "EzRateStarsDialogFragment");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
