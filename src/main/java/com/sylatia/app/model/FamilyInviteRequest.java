package com.sylatia.app.model;

/**
 * Body of the family invite request: the alias of the member to invite.
 */
public class FamilyInviteRequest {

    private final String alias;

    public FamilyInviteRequest(String alias) {
        this.alias = alias;
    }
}
