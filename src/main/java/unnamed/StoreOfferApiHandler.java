/*
 * Serves /storeoffer, choosing the action by HTTP method. POST and PUT parse the params as
 * StoreOfferJson and pass them, with the upload's path, to save(), which copies the image into app
 * storage and writes the row. DELETE reads the id from the end of the path, then deletes the image
 * file and the row. Parse, number and copy failures are printed and answered with null.
 */
package unnamed;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.squareup.picasso.Picasso;
import com.telvinia.visibility.pojo.StoreOfferJson;
import com.telvinia.visibility.storeoffers.StoreOfferSync;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import fi.iki.elonen.NanoHTTPD;

/**
 * /storeoffer: POST or PUT adds or replaces one offer, keyed by its product code, from the data
 * JSON and the uploaded image; DELETE /storeoffer/&lt;id&gt; removes that offer and its image.
 */
public class StoreOfferApiHandler extends StoreOfferSync.OfferHandler {
    private final Context context;
    private final CampaignDatabase database;

    public StoreOfferApiHandler(Context context, CampaignDatabase database) {
        this.context = context;
        this.database = database;
    }

    @Override
    public String getPath() {
        return "/storeoffer";
    }

    @Override
    public String handle(NanoHTTPD.Method method, String params, String filename) {
        try {
            if (method == NanoHTTPD.Method.POST || method == NanoHTTPD.Method.PUT) {
                return save(new Gson().fromJson(params, StoreOfferJson.class), filename);
            }
            if (method == NanoHTTPD.Method.DELETE) {
                // The id is the text after the last '/': "/storeoffer/42" gives 42, and a string
                // with no '/' is parsed whole, since lastIndexOf returns -1.
                long id = Long.parseLong(params.substring(params.lastIndexOf('/') + 1));
                StoreOffer offer = database.storeOffersDao.load(id);
                if (offer == null) {
                    return null;
                }
                // The image goes first, because its path comes from the row deleted next.
                new File(offer.getImageUrl()).delete();
                database.deleteStoreOffer(id);
                return statusJson(null);
            }
        } catch (JsonParseException | NumberFormatException | IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * STORE_OFFERS columns are NOT NULL, so a missing number is stored as 0 and a missing text or
     * image as "". The image is copied out of the server's temporary upload file.
     */
    private String save(StoreOfferJson json, String uploadedFile) throws IOException {
        if (json == null) {
            return null;
        }
        // The product code serves as both key and id, so a second POST for the same code replaces
        // the first; a missing code becomes 0.
        long productCode = json.product_code == null ? 0 : json.product_code;
        String imagePath = "";
        if (uploadedFile != null) {
            File directory = new File(context.getFilesDir(), "visibilityresources");
            directory.mkdirs();
            // Named by code: for code 8901 the file is visibilityresources/offer8901, and a new
            // upload for that code overwrites it.
            File image = new File(directory, "offer" + productCode);
            Files.copy(new File(uploadedFile).toPath(), image.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // The path stays the same after an overwrite, so Picasso's cached bitmap for it is
            // dropped to make the new image show.
            Picasso.with(context).invalidate(image);
            imagePath = image.getPath();
        }
        database.storeOffersDao.insertOrReplace(new StoreOffer(productCode, productCode,
                json.mrp == null ? 0 : json.mrp,
                json.selling_price == null ? 0 : json.selling_price,
                json.message == null ? "" : json.message,
                json.type == null ? "" : json.type,
                imagePath));
        return statusJson(null);
    }
}
