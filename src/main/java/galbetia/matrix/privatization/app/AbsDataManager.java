/*
 * Keeps a local set of subscribed topics so they can be replayed whenever the socket reconnects.
 * The constructor registers this object as a connection listener on the shared socket manager.
 * subscribe and unsubscribe update the set under this object's lock and then forward the call to
 * that manager, and onConnected re-subscribes every recorded topic.
 */
package galbetia.matrix.privatization.app;

import galbetia.matrix.MatrixCallback;
import galbetia.matrix.MatrixError;
import galbetia.matrix.privatization.subscription.Topic;

import java.util.HashSet;
import java.util.Set;

class AbsDataManager implements SocketManager.ConnectionListener {

  private Set<Topic> mTopics = new HashSet<>();

  AbsDataManager() {
    Matrix.socketManager().addConnectionListener(this);
  }

  protected synchronized void subscribe(Topic topic, MatrixCallback<Void> callback) {
    mTopics.add(topic);
    Matrix.socketManager().subscribe(topic, callback);
  }

  protected synchronized void unsubscribe(Topic topic, MatrixCallback<Void> callback) {
    mTopics.remove(topic);
    Matrix.socketManager().unsubscribe(topic, callback);
  }

  public synchronized void unsubscribeAll() {
    unsubscribeAllType(null);
  }

  /**
   * A null type clears every topic; otherwise only topics whose getType() equals the given type
   * are dropped.
   */
  protected synchronized void unsubscribeAllType(String type) {
    HashSet<Topic> removeTopics = new HashSet<>();
    if (type != null) {
      for (Topic x : mTopics) {
        if (type.equals(x.getType())) {
          removeTopics.add(x);
        }
      }
      // Matches are collected first because removing from mTopics while iterating it would throw
      // ConcurrentModificationException.
      for (Topic x : removeTopics) {
        mTopics.remove(x);
      }
    } else {
      removeTopics.addAll(mTopics);
      mTopics.clear();
    }

    MatrixCallback<Void> callback = new MatrixCallback<Void>() {
      @Override
      public void success(Void aVoid) {
      }

      @Override
      public void error(MatrixError matrixError) {
      }
    };

    // unsubscribe removes from mTopics again, which is a no-op here, then forwards to the socket
    // manager with a callback that ignores results.
    for (Topic topic : removeTopics) {
      unsubscribe(topic, callback);
    }
  }

  @Override
  public void onConnected() {
    MatrixCallback<Void> callback = new MatrixCallback<Void>() {
      @Override
      public void success(Void aVoid) {

      }

      @Override
      public void error(MatrixError matrixError) {

      }
    };
    Set<Topic> topics;
    // The set is copied under the lock so the subscribe calls below run without holding it.
    synchronized (this) {
      topics = new HashSet<>(mTopics);
    }
    for (Topic topic : topics) {
      Matrix.socketManager().subscribe(topic, callback);
    }
  }

  @Override
  public void onDisconnected() {

  }
}
