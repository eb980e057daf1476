/*
 * Checks that a ShowModel survives a Parcel round trip along with its download id, and that shows
 * differing in start time are not equal. Also checks that ClientFeaturesModel drops the GAMES page
 * and keeps the SCHEDULE and RECORD pages with their tab and floatingAd flags.
 */
package com.sollavo.core.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.os.Parcel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ShowModelTest {

    @Test
    public void parcelKeepsTheShowAndItsDownload() throws Exception {
        ShowModel show = new ShowModel(new JSONObject(
                "{id:'ep1',name:'Tides',streamUrl:'http://h/media/show.wav?ep=1',startTime:1000,duration:1}"));
        show.setDownloadId(42);
        Parcel parcel = Parcel.obtain();
        show.writeToParcel(parcel, 0);
        // The read position must be rewound to 0 after writing, or createFromParcel would start
        // reading at the end of the data.
        parcel.setDataPosition(0);
        ShowModel copy = ShowModel.CREATOR.createFromParcel(parcel);
        assertEquals(show, copy);
        assertEquals("Tides", copy.getName());
        assertEquals(42, copy.getDownloadId());
        // The same id, name and URL but a different startTime and no duration must not be equal.
        assertNotEquals(show, new ShowModel(new JSONObject(
                "{id:'ep1',name:'Tides',streamUrl:'http://h/media/show.wav?ep=1',startTime:2000}")));
    }

    @Test
    public void pagesOfUnknownTypesAreLeftOut() throws Exception {
        ClientFeaturesModel features = new ClientFeaturesModel(new JSONObject(
                "{pages:[{type:'SCHEDULE',tab:true},{type:'GAMES'},{type:'RECORD',title:'Rec',floatingAd:true}]}"));
        // Of the three pages only two are kept, and the first tab page must be SCHEDULE, the only
        // one marked as a tab.
        assertEquals(2, features.getPagesModel().getPages().size());
        assertEquals(PageModel.Type.SCHEDULE, features.getPagesModel().getTabPages().get(0).getType());
        assertEquals(true, features.getPageModel(PageModel.Type.RECORD).isFloatingAd());
    }
}
