/*
 * Shows the equalizer presets as a single-choice list. Row 0 is OFF, the presets of the
 * EqualizerWrapper from getInstance follow from row 1, and the saved preset is checked. Row
 * positions map to preset indices by subtracting one, so OFF is -1. A tap applies that preset at
 * once and stores it as the activity result under equalizer_preset. OK only closes the screen, so
 * the last tapped preset stays applied. Without a wrapper, the list holds only OFF, taps do
 * nothing and the saved preference is reset to -1.
 */
package com.pelvedex.android.mediaexplorer;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.pelvedex.android.mediaexplorer.Util.MediaExplorerUtils;
import com.pelvedex.android.mediaexplorer.Util.Logger;

public class EqualizerActivity extends ListActivity {

    private ArrayAdapter<String> adapter;
    private EqualizerWrapper equalizer;

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> a, View v, int position, long id) {
            // 現在選択リストからプリセットインデックスを取得する
            // 0:OFF 1:プリセット1 となっておりプリセットは1スタートなので、１を引く
            if (equalizer != null) {
                int presetIndex = position - 1;
                equalizer.applyPreset(getApplicationContext(), presetIndex);

                // setResult runs on every tap, so the result carries the last choice made before
                // closing.
                setResult(RESULT_OK, new Intent().putExtra("equalizer_preset", presetIndex));
            }
        }

    };

    View.OnClickListener okClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            // Only the OK button id closes the screen; clicks from any other view are ignored.
            if (viewId == R.id.ok) {
                EqualizerActivity.this.finish();
            }
        }
    };

    /**
     * Returns the saved preset index narrowed to short, with -1 meaning OFF. Without an equalizer,
     * it also rewrites key_preference_equalizer to -1 so the stored value matches.
     */
    private short getCurrentPreset() {
        short selected;
        if (equalizer != null) {
            selected = (short) equalizer.getSavedPreset(getApplicationContext());
        } else {
            MediaExplorerSetting.putPrefInt(getApplicationContext(), "key_preference_equalizer", -1);
            selected = -1;
        }

        return selected;
    }

    /**
     * Appends preset names in index order after OFF, so preset i sits at row i + 1. A missing
     * equalizer or a zero count adds nothing.
     */
    private void loadPresets() {
        if (equalizer == null)
            return;

        short count = equalizer.getPresetCount();
        Logger.d("EqualizerActivity", "count :" + count);

        if (count > 0) {
            for (short i = 0; i < count; i++) {
                String presetName = equalizer.getPresetName(i);
                adapter.add(presetName);
            }
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_equalizer);

        // Fetched before the list is built, because loadPresets, getCurrentPreset and the click
        // listener all depend on it.
        equalizer = EqualizerWrapper.getInstance();

        // set ok click listener
        Button button = findViewById(R.id.ok);
        button.setOnClickListener(okClickListener);

        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice);
        // OFF must be added before loadPresets to keep the one-row offset that the click listener
        // and setItemChecked rely on.
        adapter.add("OFF");
        loadPresets();

        short selected = getCurrentPreset();

        ListView listView = getListView();

        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The checked row is the preset plus one: saved preset 2 checks row 3, and -1 checks OFF
        // at row 0.
        listView.setItemChecked(selected + 1, true);
        listView.setOnItemClickListener(itemClickListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MediaExplorerUtils.notifyPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MediaExplorerUtils.notifyResume(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
