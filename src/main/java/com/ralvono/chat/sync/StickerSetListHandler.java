/*
 * Turns the "packets" array of a parsed packet into StickerSet objects and broadcasts the list. An
 * entry's id is replaced by a number taken from its url's file name when one can be parsed, and
 * its downloaded flag comes from a local file check. A missing field or any other exception drops
 * the whole list with no broadcast.
 */
package com.ralvono.chat.sync;

import com.ralvono.net.packet.Packet;
import com.ralvono.database.model.StickerSet;
import com.ralvono.service.BroadcastSender;
import com.ralvono.util.AzStackUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StickerSetListHandler extends PacketHandler {

    @Override
    public void handle(Packet packet) {
        packet.parse();
        try {
            JSONArray json_array = ((JSONArray) packet.get("packets"));
            List<StickerSet> stickerSets = new ArrayList<>();
            if (json_array != null && json_array.length() > 0) {
                for (int i = 0; i < json_array.length(); i++) {
                    JSONObject json = json_array.getJSONObject(i);
                    StickerSet stickerSet = new StickerSet();
                    // The JSON id is only a fallback, kept when the url yields no positive number.
                    stickerSet.id = json.getInt("id");
                    stickerSet.name = json.getString("name");
                    stickerSet.miniCover = json.getString("mini_cover");
                    stickerSet.fullCover = json.getString("full_cover");
                    stickerSet.url = json.getString("url");

                    // The set id is taken from the file name at the end of the url
                    String[] segments;
                    int id = 0;
                    try {
                        segments = stickerSet.url.split("/");
                        // A url with no slash leaves id at 0. For example, "a/b/7.png" ends in
                        // "7.png", splitting that on the dot gives "7", and the id becomes 7.
                        if (segments.length > 1)
                            id = Integer.valueOf(segments[segments.length - 1].split("\\.")[0]);
                    } catch (Exception ex) {
                        // A file name that is not a number throws NumberFormatException, which is
                        // caught here so this entry keeps its JSON id and the rest of the list is
                        // still built.
                        ex.printStackTrace();
                    }

                    // Zero and negative parsed values are ignored.
                    if (id > 0)
                        stickerSet.id = id;

                    // Set 1 counts as downloaded without a file check. The check uses the
                    // set id, which keeps the JSON id when parsing failed.
                    if(stickerSet.id == 1) stickerSet.isDownloaded = true;
                    else {
                        if(AzStackUtils.hasStickerFile(stickerSet.id)) stickerSet.isDownloaded = true;
                        else stickerSet.isDownloaded = false;
                    }

                    stickerSets.add(stickerSet);
                }
            }
            // This runs even when the array is null or empty, and then broadcasts an empty list.
            BroadcastSender.sendStickerList(stickerSets);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
