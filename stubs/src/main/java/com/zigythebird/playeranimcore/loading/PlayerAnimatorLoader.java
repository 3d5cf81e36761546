// Stand-in for the Player Animation Library (not served by any registry here): only what Aurora calls.
package com.zigythebird.playeranimcore.loading;

public class PlayerAnimatorLoader {
}
