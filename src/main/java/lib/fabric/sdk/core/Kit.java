/*
 * Base class for a component that a Fabric object starts in the background and orders by its
 * declared dependencies. initialize must run before init. It stores the Fabric, the callback and
 * the IdManager, and wraps the Context in a FileStore keyed by getIdentifier and getPath. init
 * hands the InitTask built in the constructor to the Fabric's executor, and subclasses supply the
 * work in doInBackground.
 */
package lib.fabric.sdk.core;

import android.content.Context;

import lib.fabric.sdk.core.services.common.IdManager;
import lib.fabric.sdk.core.services.tasks.FallbackSender;
import lib.fabric.sdk.core.services.tasks.Requires;

import java.io.File;
import java.util.Collection;

public abstract class Kit<Result> implements Comparable {
    Context context;
    Fabric fabric;
    IdManager idManager;
    Callback<Result> callback;
    InitTask<Result> task;

    public Kit(){
        task = new InitTask<>(this);
    }
    protected IdManager getIdManager(){
        return idManager;
    }
    public Context getContext(){
        return context;
    }
    public Fabric getFabric(){
        return fabric;
    }
    /**
     * For identifier abc with separator "/", this gives ".Fabric/abc".
     */
    public String getPath(){
        return ".Fabric" + File.separator + getIdentifier();
    }
    boolean hasAnnotation(){
        return getClass().getAnnotation(Requires.class) != null;
    }
    protected Collection<FallbackSender> getDependencies() {
        return task.getDependencies();
    }
    /**
     * Returns 1 when this kit's Requires annotation lists the other kit's class, so this kit sorts
     * after it. Failing that, annotated kits sort after unannotated ones, and 0 leaves the two
     * unordered.
     */
    public int compareDependencies(Kit kit){
        if(requiresKit(kit))
            return 1;
        else if(kit.requiresKit(this))
            return -1;
        else if(hasAnnotation() && !kit.hasAnnotation())
            return 1;
        else if(!hasAnnotation() && kit.hasAnnotation())
            return -1;
        else
            return 0;
    }
    public abstract String getVersion();

    void initialize(final Context context,Fabric fabric, final  Callback<Result> callback,IdManager idManager){
        this.fabric = fabric;
        this.context = new FileStore(context,getIdentifier(),getPath());
        this.callback = callback;
        this.idManager = idManager;
    }
    protected void onPostExecute(Result res){

    }
     protected boolean isEnabled() {
        return true;
    }
    public abstract String getIdentifier();
    protected void onCancelled(Result res){
    }
    boolean requiresKit(Kit kit){
        Requires requires = getClass().getAnnotation(Requires.class);
        if(requires != null ){
            Class[] classes = requires.value();
            for (Class clazz : classes) {
                if (clazz.equals(kit.getClass())) {
                    return true;
                }
            }
        }
        return false;
    }
    protected abstract Result doInBackground();
    @Override
    public int compareTo(Object o) {
        return compareDependencies((Kit)o);
    }
    final void init(){
        task.execute(fabric.getExecutorService(),(Void)null);
    }

}
