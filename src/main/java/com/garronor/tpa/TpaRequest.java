package com.garronor.tpa;

import java.util.UUID;

/**
 * One pending request. TPA moves the requester to the target, TPAHERE the other way.
 */
public class TpaRequest {

    public enum Type { TPA, TPAHERE }

    private final UUID requester;
    private final UUID target;
    private final Type type;

    public TpaRequest(UUID requester, UUID target, Type type) {
        this.requester = requester;
        this.target = target;
        this.type = type;
    }

    public UUID getRequester() { return requester; }

    public Type getType() { return type; }
}
