/*
 * Base class for forum screens, giving each one a shared ResourceHelper and the stored user id.
 * getUserId reads the saved profile on every call. It falls back to "0" when the profile, its item
 * or its id is missing or blank.
 */
package app.forum;

import androidx.fragment.app.Fragment;

import hk.braderix.m6.json.forum.MyUserProfileItem;
import hk.braderix.m6.json.forum.resp.UserProfileItem;
import hk.braderix.m6.utils.DBStoreUtils;
import hk.braderix.m6.utils.ResourceHelper;

import org.apache.commons.lang3.StringUtils;

public abstract class ForumBaseFragment extends Fragment {

  protected ResourceHelper utilHelper = new ResourceHelper();

  protected String getUserId() {

    MyUserProfileItem userProfile = DBStoreUtils.INSTANCE.getMyUserProfile(getContext());
    if (userProfile != null) {
      UserProfileItem userProfileItem = userProfile.userProfileItem;
      if (userProfileItem != null && StringUtils.isNotBlank(userProfileItem.id)) {

        return userProfile.userProfileItem.id;
      }
    }

    // Example: a profile whose id is "  " is blank, so this returns "0".
    return "0";
  }

}
