// Stand-in for the photo picker library com.jph.takephoto (not served by any registry here): asked
// before every call on the TakePhoto proxy whether the call may go ahead.
package com.jph.takephoto.permission;

import com.jph.takephoto.model.InvokeParam;

public interface InvokeListener {
    PermissionManager.TPermissionType invoke(InvokeParam invokeParam);
}
