/*
 * Turns the catalog JSON into an MbtilesCatalogModel by reading two objects,
 * "single_chart_tilesets" and "quilted_tilesets", each of which maps keys to tile set entries.
 * Each entry's value goes back through Gson's context to build an MbtileSetModel, and the keys
 * themselves are dropped.
 */
package com.sybelia.sailwear.map_tiles;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sybelia.sailwear.map_tiles.json_models.MbtileSetModel;
import com.sybelia.sailwear.map_tiles.json_models.MbtilesCatalogModel;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Deserializer for {@link MbtilesCatalogModel}
 */
public class MbtilesCatalogDeserializer implements JsonDeserializer<MbtilesCatalogModel> {
    @Override
    public MbtilesCatalogModel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonCatalog = json.getAsJsonObject();

        // Do single chart tile sets
        JsonElement singleSets = jsonCatalog.get("single_chart_tilesets");
        List<MbtileSetModel> setModels = new ArrayList<MbtileSetModel>();
        // Entries are taken in the order they appear in the JSON object; if the key is absent, get
        // returns null and the getAsJsonObject call throws.
        for (Map.Entry<String, JsonElement> tile : singleSets.getAsJsonObject().entrySet()) {
            MbtileSetModel tileSet = context.deserialize(tile.getValue(), MbtileSetModel.class);
            setModels.add(tileSet);
        }

        // Do quilted tile sets
        JsonElement quilted = jsonCatalog.get("quilted_tilesets");
        List<MbtileSetModel> quiltedSets = new ArrayList<MbtileSetModel>();
        // Same walk as above for the quilted sets, kept in a separate list.
        for (Map.Entry<String, JsonElement> tile : quilted.getAsJsonObject().entrySet()) {
            MbtileSetModel tileSet = context.deserialize(tile.getValue(), MbtileSetModel.class);
            quiltedSets.add(tileSet);
        }

        MbtilesCatalogModel catalogModel = new MbtilesCatalogModel();
        // An empty JSON object yields an empty list, not null.
        catalogModel.setQuilted_tilesets(quiltedSets);
        catalogModel.setSingle_chart_tilsets(setModels);
        return catalogModel;
    }
}
