package com.sollavo.core.models;

import org.json.JSONObject;

/** The page configuration part of the features: which pages exist and how they behave. */
public class PageFeatureModel extends Model {

    private final PagesModel pagesModel;
    private final boolean personalizedMode;

    public PageFeatureModel(JSONObject json) {
        super(json);
        pagesModel = json.has("pages") ? new PagesModel(json) : null;
        personalizedMode = json.optBoolean("personalizedMode");
    }

    public PagesModel getPagesModel() {
        return pagesModel;
    }

    /** Whether listeners can sign in and get personal content. */
    public boolean isPersonalizedMode() {
        return personalizedMode;
    }

    /** The first page of the given type, or null. */
    public PageModel getPageModel(PageModel.Type type) {
        if (pagesModel == null) return null;
        for (PageModel page : pagesModel.getPages()) {
            if (page.getType() == type) return page;
        }
        return null;
    }
}
