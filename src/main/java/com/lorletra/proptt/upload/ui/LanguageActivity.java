package com.lorletra.proptt.upload.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorletra.proptt.upload.R;
import com.lorletra.proptt.upload.data.LanguageData;
import com.lorletra.proptt.upload.data.MyInfo;
import com.lorletra.proptt.upload.ui.adapter.LanguageChoiceListAdapter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Lists the languages of assets/languageList.json with the current one (extra "Language") checked;
 * a pick is stored as the user's language and returned as the extra "locale".
 */
public class LanguageActivity extends RootActivity {

    private View actionBarLayout;
    private ListView listView;
    private ArrayList<LanguageData> arrayList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);
        setInsets(false);
        setupUI();
    }

    private void setupUI() {
        actionBarLayout = findViewById(R.id.language_action_bar);
        TextView actionBarTitle = actionBarLayout.findViewById(R.id.action_bar_title);
        actionBarTitle.setText(getString(R.string.Language));
        actionBarLayout.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Lines are joined without separators, which JSON parsing tolerates. Each key is a
        // language code and its value is the name shown.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(getAssets().open("languageList.json"), "UTF-8"))) {
            StringBuilder text = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line);
            }
            JSONObject json = new JSONObject(text.toString());
            // Row positions follow this key order, and onItemClick maps a tapped row straight back
            // into arrayList by position.
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String code = keys.next();
                arrayList.add(new LanguageData(code, json.getString(code)));
            }
        } catch (Exception e) {
            e.printStackTrace();
            writeLogging.writeLog("APP", "LanguageActivity,setupUI,Exception," + e.getMessage());
        }

        String current = getIntent().getStringExtra("Language");
        ArrayList<String> language = new ArrayList<>();
        // The adapter gets a one-entry list holding the code to check. Without the extra, the
        // default language is checked.
        language.add(current != null ? current : MyInfo.getDefaultLanguage());

        listView = findViewById(R.id.language_list_view);
        listView.setAdapter(new LanguageChoiceListAdapter(this, arrayList, language));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                String code = arrayList.get(position).code;
                // IntroActivity reads KEY_USER_LANUAGE at start; RootActivity applies the
                // language of getMine() when the screens are recreated on APP_LOCALE_CHANGED.
                repository.saveString("KEY_USER_LANUAGE", code);
                repository.getMine().setLanguage(code);
                setResult(RESULT_OK, new Intent().putExtra("locale", code));
                // setPackage limits delivery to this app's own receivers.
                sendBroadcast(new Intent(APP_LOCALE_CHANGED).setPackage(getPackageName()));
                finish();
            }
        });
    }
}
