// Stand-in for Play Core's Task of the in-app update: it never completes.
package tasks;

public class ResultTask {
    public interface OnSuccessListener {
        void onSuccess(Object result);
    }

    public ResultTask addOnSuccessListener(OnSuccessListener listener) {
        return this;
    }
}
