/*
 * Returns one hard-coded, verified Organization wrapped in a successful Result; nothing is fetched
 * and no failure path exists.
 */
package com.dorleto.app.ui.main

import com.dorleto.app.data.model.Organization

private suspend fun mainScreenChatsPreviewOrganization(domain: String): Result<Organization> {
    return Result.success(
        Organization(
            id = "org-1",
            name = "IIT Kanpur",
            domain = "iitk.ac.in",
            isVerified = true
        )
    )
}
