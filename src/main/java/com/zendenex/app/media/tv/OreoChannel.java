/*
 * Records one TV home-screen channel in memory: its id in the system TV provider, an app-side
 * string id, its visibility and the programs published to it. Each program is kept as a pair of
 * program id and item id. Adding and removing programs go through OreoChannelHelper, so the list
 * follows what was published to or deleted from the channel.
 */
package com.zendenex.app.media.tv;

import android.content.Context;

import com.zendenex.app.apiinteraction.ApiClient;
import com.zendenex.app.model.dto.BaseItemDto;
import com.zendenex.app.model.logging.ILogger;

import java.util.ArrayList;
import java.util.List;

public class OreoChannel {
    private long id; // key in Android TV
    private String internalId; // arbitrary string id
    private boolean isVisible;
    /**
     * May hold the same item id more than once. findProgram returns the first match.
     */
    private List<OreoChannelProgram> programs = new ArrayList<>();

    public OreoChannel(long id, String internalId, boolean visible) {
        this.id = id;
        this.internalId = internalId;
        isVisible = visible;
    }

    public void addExistingProgram(long programId, String itemId) {
        programs.add(new OreoChannelProgram(programId, itemId));
    }

    public void addNewProgram(Context context, ILogger logger,BaseItemDto item, ApiClient apiClient, Integer weight) {
        long publishProgramId = OreoChannelHelper.publishProgram(context, logger, item, apiClient, getId(), weight);
        // Episodes are keyed by series id, so lookups for an episode must pass its series id.
        String itemId = "Episode".equals(item.getType()) ? item.getSeriesId() : item.getId();
        // The program is recorded only when publishing returned a positive id.
        if (publishProgramId > 0)
            programs.add(new OreoChannelProgram(publishProgramId, itemId));
    }

    public void removeProgram(Context context, ILogger logger,String itemId) {
        OreoChannelProgram program = findProgram(itemId);
        if (program != null) {
            OreoChannelHelper.deleteProgram(context, logger, program.ProgramId);
            programs.remove(program);
        }
    }

    public void clearPrograms(Context context, ILogger logger) {
        for (OreoChannelProgram program: programs) {
            OreoChannelHelper.deleteProgram(context, logger, program.ProgramId);
        }
        // Cleared after deleteProgram has been called for each entry, whatever those calls did.
        programs.clear();
    }

    public boolean containsProgram(String itemId) {
        return findProgram(itemId) != null;
    }

    private OreoChannelProgram findProgram(String itemId) {
        for (OreoChannelProgram program: programs) {
            // itemId must not be null, because equals is called on it.
            if (itemId.equals(program.ItemId))
                return program;
        }
        return null;
    }

    public long getId() {
        return id;
    }

    public String getInternalId() {
        return internalId;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setVisible(boolean visible) {
        isVisible = visible;
    }


}
