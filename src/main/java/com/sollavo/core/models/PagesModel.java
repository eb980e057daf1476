package com.sollavo.core.models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The pages of the app ({"pages":[...]}); pages of unknown types are left out. */
public class PagesModel extends Model {

    private final List<PageModel> pages = new ArrayList<>();
    private final List<PageModel> tabPages = new ArrayList<>();

    public PagesModel(JSONObject json) {
        super(json);
        JSONArray array = json.optJSONArray("pages");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) continue;
            try {
                PageModel page = new PageModel(item);
                pages.add(page);
                if (page.isTab()) tabPages.add(page);
            } catch (IllegalArgumentException unknownType) {
                // a page this version cannot show
            }
        }
    }

    public List<PageModel> getPages() {
        return pages;
    }

    /** The pages shown as tabs, in server order. */
    public List<PageModel> getTabPages() {
        return tabPages;
    }
}
