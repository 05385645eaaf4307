/*
 * Loads colour tables from CSV assets into the static Storage and answers nearest-colour lookups
 * against them by squared RGB distance. readColorNameFile and readCategoryFile must run before
 * findColorIndex or colorNameOf can find anything. Until then both lists are empty, so
 * findColorIndex gives -1 and colorNameOf gives only the hex code. The class also holds small
 * Toast helpers.
 */
package jp.gr.java_conf.siranet.colorchange;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import androidx.activity.ComponentActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class BaseActivity extends ComponentActivity {
    // 画面の再生成でも保持するアプリの状態
    protected static Storage storage = new Storage();

    // 色名ファイル読込
    public void readColorNameFile() {
        readColorFile("colorname.csv", storage.mColorIndex);
    }

    // カテゴリーファイル読込
    public void readCategoryFile() {
        readColorFile("category.csv", storage.mCategory);
    }

    // 1行に「名前,R,G,B」
    private void readColorFile(String fileName, List<Storage.ColorEntry> entries) {
        // The list is cleared first so that reading again replaces the entries rather than
        // appending. On an IOException partway through, the entries read so far are kept.
        entries.clear();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(getAssets().open(fileName), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split(",");
                // Lines with any other field count, such as blank lines, are skipped. A
                // non-numeric R, G or B throws NumberFormatException, which propagates to the
                // caller because only IOException is caught.
                if (fields.length == 4) {
                    entries.add(new Storage.ColorEntry(fields[0].trim(), Integer.parseInt(fields[1].trim()),
                            Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim())));
                }
            }
        } catch (IOException e) {
            Log.d("check1", "readColorFile " + fileName + " " + e);
        }
    }

    // 最も近い色の番号。色がなければ -1
    public int findColorIndex(int r, int g, int b) {
        return nearest(storage.mColorIndex, r, g, b);
    }

    // "#RRGGBB " と最も近いカテゴリー名
    public String colorNameOf(int r, int g, int b) {
        int index = nearest(storage.mCategory, r, g, b);
        // For example, (255, 0, 0) gives "#FF0000 " followed by the nearest category name. With no
        // categories loaded it gives just "#FF0000 ", keeping the trailing space.
        return String.format("#%02X%02X%02X ", r, g, b) + (index == -1 ? "" : storage.mCategory.get(index).name);
    }

    private static int nearest(List<Storage.ColorEntry> entries, int r, int g, int b) {
        int found = -1;
        int best = Integer.MAX_VALUE;
        for (int i = 0; i < entries.size(); i++) {
            Storage.ColorEntry e = entries.get(i);
            // Squared Euclidean distance. For components in 0–255 the largest value is 3*255² =
            // 195075, well inside an int. The strict < below keeps the earliest entry on ties.
            int distance = (e.r - r) * (e.r - r) + (e.g - g) * (e.g - g) + (e.b - b) * (e.b - b);
            if (distance < best) {
                best = distance;
                found = i;
            }
        }
        return found;
    }

    public void showSnackBar(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    // 広告を表示できない同意状態ならメッセージを表示
    public void showAdStatus(Context context, String message, AdConsentStatus status) {
        // Uses the given context rather than this, so a caller can pass any context. ALLOWED and
        // UNKNOWN show nothing.
        if (status == AdConsentStatus.NOT_ALLOWED) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }
}
