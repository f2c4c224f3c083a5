// Replacement for the maker's avatar library, which is not served: told 1 when
// the user's head picture is saved, 0 when there is none.
package cn.galtatro.AvatarGen;

public interface AvatarDoneListener {
	void onCompletion(int arg);
}
