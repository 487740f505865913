/*
 * Preference that shows its persisted color as an oval swatch and, on tap, offers a grid dialog of
 * palette colors. The palette lives in the shared static PrevalAltare.themeColors. When that array
 * is empty, a tap starts buildPalette on a background thread and shows a not-ready toast, and the
 * volatile loading flag turns later taps away while the build runs. Picking a color stores it and
 * six shifted variants in shared preferences, persists it as this preference's value, repaints the
 * swatch and notifies the change listener.
 */
package biblia.de.estudio.reina.valera.uwdplatero;

import adapters.ColorGridAdapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import biblia.de.estudio.reina.valera.PrevalAltare;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import common.ArrayIds;
import common.ColorIds;
import common.LayoutIds;
import common.StringIds;
import common.StyleIds;
import common.ViewIds;

public class BondadAdormec extends Preference {
    /**
     * Looked up again on each bind and null until the first bind; applySwatchColor does nothing
     * while it is null.
     */
    private View swatchView;
    private final Context context;
    private final AppUtils colorHelper = AppUtils.wderraMisera;
    /**
     * Written by the background build and read on the UI thread, hence volatile; true only while
     * buildPalette is filtering and sorting.
     */
    private volatile boolean loading = false;
    /**
     * Loaded from the persisted value on bind and replaced on selection; also passed to the grid
     * adapter as the current choice.
     */
    private int selectedColor;
    /**
     * Kept so that a second tap or detaching closes the open picker instead of stacking dialogs.
     */
    private AlertDialog pickerDialog;

    public BondadAdormec(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setWidgetLayoutResource(LayoutIds.colorSwatchWidget);
    }

    private void applySwatchColor() {
        if(swatchView != null) {
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(selectedColor);
            swatchView.setBackground(shape);
        }
    }

    private void loadPaletteInBackground() {
        try {
            buildPalette(context);
        } catch (RuntimeException e) {
            // A failed build clears the flag, so the next tap tries again instead of waiting.
            loading = false;
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void onColorSelected(AlertDialog dialog, AdapterView<?> parent, View view, int position, long id) {
        int[] colores = PrevalAltare.themeColors;
        // A missing palette or a position outside it is ignored, and the dialog stays open.
        if(colores == null || position < 0 || position >= colores.length) return;
        selectedColor = colores[position];
        // Each variant is shiftColor applied to the chosen color with a fixed offset between -200
        // and +170.
        int colorClaro = AppUtils.shiftColor(selectedColor, -150);
        int colorOscuro = AppUtils.shiftColor(selectedColor, 70);
        int colorEspClaro = AppUtils.shiftColor(selectedColor, 170);
        int colorEspOscuro = AppUtils.shiftColor(selectedColor, -200);
        int colorOscuroTrn = AppUtils.shiftColor(selectedColor, -50);
        int colorOscuroTrnDs = AppUtils.shiftColor(selectedColor, -170);
        SharedPreferences sharedPref = colorHelper.getPreferences(context);
        // If no preferences object is available, the variants are skipped, but the color itself is
        // still persisted below.
        if(sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt("htocanNaciese", selectedColor);
            editor.putInt("wpuedanDenar", colorClaro);
            editor.putInt("bachitoFgxnj", colorOscuro);
            editor.putInt("wrnqdwCosele", colorEspClaro);
            editor.putInt("isgiroCyvrm", colorEspOscuro);
            editor.putInt("rcallenVistas", colorOscuroTrn);
            editor.putInt("agzqyrDbus", colorOscuroTrnDs);
            editor.apply();
        }
        // Persisted before callChangeListener runs, so the new color is kept whatever the listener
        // returns.
        persistInt(selectedColor);
        applySwatchColor();
        callChangeListener(selectedColor);
        if(dialog.isShowing()) dialog.dismiss();
    }

    private void showColorPicker() {
        if(context == null) return;
        boolean cargando = loading;
        if(cargando) {
            if(colorHelper != null) colorHelper.showToast(context, context.getString(StringIds.paletteNotReady), 0, Gravity.CENTER);
            return;
        }
        int[] cntColores = PrevalAltare.themeColors;
        // An empty array also results from a build given a null context, so that case starts
        // another build on the next tap.
        if(cntColores == null || cntColores.length == 0) {
            // The palette is built off the UI thread
            new Thread(() -> loadPaletteInBackground()).start();
            if(colorHelper != null) colorHelper.showToast(context, context.getString(StringIds.paletteNotReady), 0, Gravity.CENTER);
            return;
        }
        GridView gridView = new GridView(context);
        // Sizes are dp scaled by density. At density 2.0, columns are 112 px wide and padding and
        // spacing are 16 px, and AUTO_FIT fits as many columns as the width allows.
        gridView.setColumnWidth((int) (56 * context.getResources().getDisplayMetrics().density));
        gridView.setNumColumns(GridView.AUTO_FIT);
        gridView.setStretchMode(GridView.STRETCH_SPACING);
        int pxPadding = (int) (8 * context.getResources().getDisplayMetrics().density);
        gridView.setPadding(pxPadding, pxPadding, pxPadding, pxPadding);
        gridView.setHorizontalSpacing(pxPadding);
        gridView.setVerticalSpacing(pxPadding);
        ColorGridAdapter adapter = new ColorGridAdapter(context, PrevalAltare.themeColors, selectedColor);
        gridView.setAdapter(adapter);
        FrameLayout container = new FrameLayout(context);
        int marginPx = (int) (15 * context.getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        params.gravity = Gravity.CENTER;
        // Example at density 3.0: marginPx is 45, so the grid gets 45 px at the sides, 22 px on
        // top and 11 px at the bottom after integer division.
        params.setMargins(marginPx, marginPx/2, marginPx, marginPx/4);
        container.addView(gridView, params);
        // A picker left open from an earlier tap is closed before the new one is built.
        if(pickerDialog != null && pickerDialog.isShowing()) pickerDialog.dismiss();

        AlertDialog dialog = new AlertDialog.Builder(context, StyleIds.dialogTheme)
                .setTitle(getTitle())
                .setView(container)
                .setNegativeButton(StringIds.cancel, null)
                .setCancelable(true)
                .create();
        gridView.setOnItemClickListener((parent, view, position, id) -> onColorSelected(dialog, parent, view, position, id));
        pickerDialog = dialog;
        if (!(context instanceof Activity)) {
            dialog.show();
            colorHelper.styleDialog(context, dialog);
            return;
        }
        Activity activity = (Activity) context;
        // No dialog is shown over a finishing or destroyed Activity; pickerDialog still holds the
        // dialog, which is never shown.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        dialog.show();
        colorHelper.styleDialog(context, dialog);
    }

    private void buildPalette(Context context) {
        // Returns at once while another build is running or once the palette exists, so repeat
        // calls do no work.
        if(loading) return;
        int[] cColores = PrevalAltare.themeColors;
        if(cColores != null && cColores.length > 0) return;
        if(context == null) {
            // A null context leaves an empty palette rather than null, which later callers treat
            // as not built yet.
            PrevalAltare.themeColors = new int[0];
            return;
        }
        loading = true;
        List<int[]> colorIntensidadList = new ArrayList<>();
        List<Integer> colorGpList = new ArrayList<>();
        // Recycled in the finally block even if reading fails; any entry that cannot be read as a
        // color is skipped on its own.
        TypedArray typedArray = context.getResources().obtainTypedArray(ArrayIds.paletteColors);
        try {
            for (int i = 0; i < typedArray.length(); i++) {
                try {
                    int color = typedArray.getColor(i, 0);
                    int alfa = Color.alpha(color);
                    double lightness = ColorUtils.calculateLuminance(color);
                    // Only fully opaque colors whose luminance is below 0.6 are kept.
                    if(alfa == 255 && lightness < 0.6) {
                        int intensity = (int) (lightness * 1000);
                        colorIntensidadList.add(new int[]{color, intensity});
                    }
                } catch (Exception ignored) {}
            }

        } finally {
            typedArray.recycle();
        }

        // Keeps the first color of each group of near-duplicates, in resource order. Each color is
        // compared only with colors already kept, using isSimilarColor with 19.
        for (int[] colorItem : colorIntensidadList) {
            int color = colorItem[0];
            boolean esSimilar = false;
            for (int existenteColor : colorGpList) {
                if(colorHelper != null && colorHelper.isSimilarColor(color, existenteColor, 19)) {
                    esSimilar = true;
                    break;
                }
            }
            if(!esSimilar) colorGpList.add(color);
        }

        // Colors whose chroma from components 1 and 2 of their LAB value is below 15 go last, sorted by
        // component 0 descending. The rest are grouped into eight 45° hue zones, then sorted by
        // component 0 descending. Example: (50, 10, 10) has chroma about 14.1 and counts as grey.
        Collections.sort(colorGpList, (color1, color2) -> {
            double[] a1 = new double[3];
            double[] b1 = new double[3];
            ColorUtils.colorToLAB(color1, a1);
            ColorUtils.colorToLAB(color2, b1);
            double chromaA = Math.sqrt(a1[1] * a1[1] + a1[2] * a1[2]);
            double chromaB = Math.sqrt(b1[1] * b1[1] + b1[2] * b1[2]);
            final double GRIS = 15.0;
            boolean aEsGris = chromaA < GRIS;
            boolean bEsGris = chromaB < GRIS;
            if(aEsGris && !bEsGris) return 1;
            if(!aEsGris && bEsGris) return -1;
            if(aEsGris) return Double.compare(b1[0], a1[0]);
            // Hue is the LAB angle moved into the range 0 to 2π, and the zone is which eighth of
            // that range it falls in, 0 to 7. Example: components (30, 10) give about 0.32 rad,
            // zone 0; (0, 30) give π/2, zone 2; (-30, 0) give π, zone 4.
            double hueA = Math.atan2(a1[2], a1[1]);
            double hueB = Math.atan2(b1[2], b1[1]);
            if(hueA < 0) hueA += 2 * Math.PI;
            if(hueB < 0) hueB += 2 * Math.PI;
            final double ANCHO = Math.PI / 4;
            int zonaA = (int) (hueA / ANCHO);
            int zonaB = (int) (hueB / ANCHO);
            if(zonaA != zonaB) return Integer.compare(zonaA, zonaB);
            return Double.compare(b1[0], a1[0]);
        });
        // The new array starts zero-filled and is filled in place, and loading stays true until
        // every entry has been written.
        PrevalAltare.themeColors = new int[colorGpList.size()];
        for(int i = 0; i < colorGpList.size(); i++) PrevalAltare.themeColors[i] = colorGpList.get(i);
        loading = false;
    }

    /**
     * Builds the palette synchronously on the caller's thread when it is missing; does nothing
     * once it has entries.
     */
    public void preparePalette(Context context) {
        int[] cColores = PrevalAltare.themeColors;
        if(cColores != null && cColores.length != 0) return;
        buildPalette(context);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        swatchView = holder.findViewById(ViewIds.colorSwatch);
        if(context == null) return;
        // The color is reloaded on every bind, with defaultAccent as the fallback passed to getPersistedInt.
        int defaultColor = ContextCompat.getColor(context, ColorIds.defaultAccent);
        selectedColor = getPersistedInt(defaultColor);
        applySwatchColor();
    }

    @Override
    protected void onClick() {
        showColorPicker();
    }

    @Override
    public void onDetached() {
        super.onDetached();
        // Closing the picker on detach keeps its dialog from staying on screen after the
        // preference is gone.
        if (pickerDialog != null && pickerDialog.isShowing()) {
            pickerDialog.dismiss();
            pickerDialog = null;
        }
    }
}
