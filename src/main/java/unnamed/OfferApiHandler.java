/*
 * Serves the /offers route. GET turns the database's offer list into a JSON array with Gson.
 * DELETE removes each offer's image file and then every row. Any other method is answered with
 * null.
 */
package unnamed;

import android.content.Context;

import com.google.gson.Gson;
import com.telvinia.visibility.storeoffers.StoreOfferSync;

import java.io.File;

import fi.iki.elonen.NanoHTTPD;

/**
 * /offers: GET lists the stored offers as JSON, DELETE removes them all with their images.
 */
public class OfferApiHandler extends StoreOfferSync.OfferHandler {
    private final CampaignDatabase database;

    public OfferApiHandler(Context context, CampaignDatabase database) {
        this.database = database;
    }

    @Override
    public String getPath() {
        return "/offers";
    }

    @Override
    public String handle(NanoHTTPD.Method method, String params, String filename) {
        if (method == NanoHTTPD.Method.GET) {
            return new Gson().toJson(database.getStoreOffers());
        }
        if (method == NanoHTTPD.Method.DELETE) {
            // The files go first because their paths are read from the rows that
            // deleteAllStoreOffers removes.
            for (StoreOffer offer : database.getStoreOffers()) {
                new File(offer.getImageUrl()).delete();
            }
            database.deleteAllStoreOffers();
            return statusJson(null);
        }
        return null;
    }
}
