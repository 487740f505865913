/*
 * Lets the user pick the reader's text size on a slider with a live sample of the verse reference.
 * It stores the size only on Save and then asks the host screen to show its chapter again. The
 * slider holds an offset from 12, so its range 0..24 means 12..36 sp.
 */
package dialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import adapters.VerseAdapter;
import biblia.de.estudio.reina.valera.R;
import callbacks.ChapterSettingsListener;

/**
 * The reader's text size (12 to 36 sp, stored in the default preferences); the verse lists follow
 * the stored size. Saving shows the screen's chapter again through ChapterSettingsListener.
 */
public enum TextSizeDialog {
    pcompeRompie,
    wderraMisera;

    /**
     * Smallest size in sp; the slider progress is added to it.
     */
    private static final int MIN_SIZE = 12;

    public void show(Context context, int verse, int book, int chapter, int chapterCount, String bookName, int dailyMode,
            String origin) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        TextView sample = new TextView(context);
        sample.setText(bookName + " " + chapter + ":" + verse);
        SeekBar size = new SeekBar(context);
        size.setMax(24);
        // With no stored size, the default of 18 sp puts the slider at 6.
        size.setProgress(settings.getInt(VerseAdapter.TEXT_SIZE, 18) - MIN_SIZE);
        sample.setTextSize(TypedValue.COMPLEX_UNIT_SP, size.getProgress() + MIN_SIZE);
        size.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Moving the slider only previews the size, and Cancel leaves the stored one as it
                // was.
                sample.setTextSize(TypedValue.COMPLEX_UNIT_SP, progress + MIN_SIZE);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        // 20 dp in pixels, so 40 px on a density 2.0 screen; the bottom padding stays at 0.
        int padding = (int) (20 * context.getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, 0);
        content.addView(sample);
        content.addView(size);
        new AlertDialog.Builder(context)
                .setTitle(R.string.text_size)
                .setView(content)
                .setPositiveButton(R.string.save, (dialog, which) -> {
                    // Progress 10 stores 22. The listener call then shows the same chapter again,
                    // so the host must implement ChapterSettingsListener.
                    settings.edit().putInt(VerseAdapter.TEXT_SIZE, size.getProgress() + MIN_SIZE).apply();
                    ((ChapterSettingsListener) context).onChapterSelected(bookName, chapter, book, verse, chapterCount, dailyMode, origin);
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
