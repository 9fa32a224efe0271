/*
 * Returns the context given at construction on every call, so one provider serves exactly one
 * user.
 */
package com.telvovan.modules.segmentation.services;

import com.telvovan.modules.segmentation.entities.TelvovanUserContext;

public class DefaultTelvovanUserContextProvider implements TelvovanUserContextProvider {

    private final TelvovanUserContext userContext;

    public DefaultTelvovanUserContextProvider(TelvovanUserContext userContext) {
        this.userContext = userContext;
    }

    public TelvovanUserContext getUserContext() {
        return this.userContext;
    }
}
