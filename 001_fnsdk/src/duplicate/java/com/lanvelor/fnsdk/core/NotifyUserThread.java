/*
 * When run, passes the logged-in user captured at construction to the owner's manager through
 * handleBindLoginSucceed, and does nothing else.
 */
package com.lanvelor.fnsdk.core;

import com.lanvelor.fnsdk.core.entity.SsjjFNUser;

class NotifyUserThread extends Thread
{
    final SsjjFNTempManager$1 owner;
    private final SsjjFNUser loginUser;

    NotifyUserThread(SsjjFNTempManager$1 owner, SsjjFNUser loginUser)
    {
        this.owner = owner;
        this.loginUser = loginUser;
    }

    public void run()
    {
        owner.manager.handleBindLoginSucceed(loginUser);
    }
}
