/*
 * Runs callbacks after a delay measured in game time, driven by calls to update with the frame
 * delta. Each pending action keeps its own countdown: update advances all of them, runs those that
 * reach zero, then drops every finished one. schedule only creates actions that wrap a Runnable
 * tied to a target object. cancel removes actions by target, where a string target is first
 * resolved to a level through GameState.renderer.getLevel. The three action kinds run either a
 * Runnable, a reflected Method on an object, or a method looked up by name on a level at the
 * moment it fires.
 */
package game.engine;

import app.game.GameState;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;

public class ActionScheduler {

    private List<TimedAction> actions = null;
    
    public ActionScheduler() {
        actions = new LinkedList<>();
    }
    
    /**
     * Returns false only for a null action. A zero delay becomes 0.0001 because a timeLeft of
     * exactly 0 means finished, and such an action would be dropped by update without running;
     * with the tiny value it fires on the next update with any positive delta.
     */
    public boolean schedule(Object target, Runnable action, float seconds) {
        if(seconds == 0)
            seconds = 0.0001f;
        if(action == null)
            return false;
        // At most 30 actions are kept; adding a 31st discards the oldest entry, whether or not it
        // has fired yet.
        if(actions.size() >= 30) {
            actions.remove(0);
        }
        actions.add(new RunnableAction(target, action, seconds));
        return true;
    }
    
    /**
     * Each kind is matched differently. MethodAction compares its target by identity with the
     * resolved object, and NamedMethodAction compares names, but only when a string was passed.
     * RunnableAction compares identity with the argument as passed, so a string only matches that
     * same String reference. If a name resolves to no level, nothing is removed at all.
     */
    public void cancel(Object target) {
        Object object = null;
        if(target instanceof String) {
            object = GameState.renderer.getLevel((String)target);
        }
        else {
            object = target;
        }
        if(object == null)
            return;
        // restart the scan after every removal until no matching action is left
        boolean finished;
        while(true) {
            finished = true;
            for(int i = 0 ; i < actions.size() ; i++) {
                if(actions.get(i) instanceof MethodAction) {
                    if(((MethodAction)actions.get(i)).target == object) {
                        // TimedAction does not override equals, so remove(Object) removes this
                        // exact entry by identity.
                        actions.remove(actions.get(i));
                        finished = false;
                        break;
                    }
                }
                else
                if(actions.get(i) instanceof NamedMethodAction) {
                    if(target instanceof String) {
                        if(((NamedMethodAction)actions.get(i)).target.equals((String)target)) {
                            actions.remove(actions.get(i));
                            finished = false;
                            break;
                        }
                    }
                }
                else
                if(actions.get(i) instanceof RunnableAction) {
                    if(((RunnableAction)actions.get(i)).target == target) {
                        actions.remove(actions.get(i));
                        finished = false;
                        break;
                    }
                }
            }
            if(finished)
                break;
        }
    }
    
    public void clear(){
        actions.clear();;
    }
    
    /**
     * Two passes. The first advances every action and runs the ones that expire, and an action
     * added by a task during this loop is also advanced in the same pass. The second removes every
     * action whose timeLeft is 0. Example: an action scheduled for 0.5 with deltas of 0.3 has 0.2
     * left after one update, then reaches -0.1, is clamped to 0, runs, and is removed in that same
     * update.
     */
    public void update(float delta) {
        if(actions.size() == 0)
            return;
        
        for(int i = 0 ; i < actions.size() ; i++) {
            actions.get(i).advance(delta);
        }
        
        boolean finished = false;
        
        while(!finished) {
            finished = true;
            for(int i = 0 ; i < actions.size() ; i++) {
                if(actions.get(i).timeLeft == 0) {
                    actions.remove(actions.get(i));
                    finished = false;
                    break;
                }
            }
        }
    }
    
    /**
     * A timeLeft of 0 marks an action as done. advance returns true only on the call that runs it,
     * and clamping to 0 makes it run once and lets update's removal pass find it.
     */
    private abstract class TimedAction {
        public float timeLeft = 0.0001f;
        
        public boolean advance(float delta) {
            if(timeLeft == 0)
                return false;
            
            timeLeft = timeLeft - delta;
            if(timeLeft <= 0){
                timeLeft = 0;
                execute();
                return true;
            }
            return false;
        }
        
        public abstract void execute();
    }
    
    private class RunnableAction extends TimedAction {

        public Runnable task = null;
        public Object target = null;
        
        /**
         * If the action or target is null, the fields stay at their defaults: no task and the
         * initial 0.0001 countdown. Such an entry runs nothing and is removed after the next
         * update.
         */
        public RunnableAction(Object target, Runnable action, float seconds) {
            super();
            if(action != null && target != null) {
                this.target = target;
                timeLeft = seconds;
                task = action;
            }
        }
        
        @Override
        public void execute() {
            if(task != null) {
                task.run();
                // Clearing the task makes any later execute call do nothing.
                task = null;
            }
        }
    }

    /**
     * Invokes a reflected method on a fixed object. Reflection failures are printed and swallowed,
     * so they never stop update. The target is what cancel compares by identity.
     */
    private class MethodAction extends TimedAction {

        public Method method;
        public Object[] args;
        public Object target;
        
        protected MethodAction() {}
        
        @Override
        public void execute() {
            try {
                method.invoke(target, args);
            } catch (IllegalArgumentException ex) {
                System.out.println("Object " + target + " - method (" + method + "): IllegalArgumentException");
                ex.printStackTrace();
            } catch (IllegalAccessException ex) {
                System.out.println("Object " + target + " - method (" + method + "): IllegalAccessException");
                ex.printStackTrace();
            } catch (InvocationTargetException ex) {
                System.out.println("Object " + target + " - method (" + method + "): InvocationTargetException");
                ex.printStackTrace();
            }
        }
        
    }
    
    /**
     * Holds a level name rather than an object, and resolves it only when the action fires, so
     * whichever level holds that name at that moment receives the call.
     */
    private class NamedMethodAction extends TimedAction {

        public String methodName;
        public Object[] args;
        public String target;
        
        protected NamedMethodAction() {}
        
        @Override
        public void execute() {
            Method m;
            game.engine.SpriteScene s = GameState.renderer.getLevel(target);
            if(s != null) {
                // map boxed argument types to primitives for the method lookup
                Class[] pType = null;
                if(args != null) {
                    if(args.length > 0)
                        pType = new Class[args.length];
                    for(int i=0; i < args.length; i++) {
                        // Boxed wrappers are mapped to their primitive classes so that, for
                        // example, args {3, 1.5f} look up a method taking (int, float). Every
                        // other argument's exact runtime class is used, so a method whose
                        // parameter is declared as a supertype or wrapper type will not be found.
                        Class cl = args[i].getClass();
                        if(cl == Integer.class)
                            cl = int.class;
                        else if(cl == Float.class)
                            cl = float.class;
                        else if(cl == Boolean.class)
                            cl = boolean.class;
                        else if(cl == Double.class)
                            cl = double.class;
                        else if(cl == Short.class)
                            cl = short.class;
                        else if(cl == Long.class)
                            cl = long.class;
                        else if(cl == Long.class)
                            cl = long.class;
                        else if(cl == Byte.class)
                            cl = byte.class;
                        else if(cl == Character.class)
                            cl = char.class;
                        pType[i] = cl;
                    }
                }

                // getDeclaredMethod searches only the scene's own runtime class, not inherited
                // methods. Any lookup failure logs and abandons the call.
                try {
                    if(pType == null)
                        m = s.getClass().getDeclaredMethod(methodName);
                    else {
                        m = s.getClass().getDeclaredMethod(methodName, pType);
                    }
                } catch (SecurityException ex) {
                    System.out.println("Object " + s + " - method (" + methodName + "): SecurityException");
                    return;
                } catch (NoSuchMethodException ex) {
                    System.out.println("Object " + s + " has no such method (" + methodName + "@" + args.length + ")");
                    return;
                } catch(Exception ex) {
                    System.out.println("Object " + s + " (" + methodName + "@" + args.length + ") Exception: " + ex.getMessage());
                    return;
                }
                
                try {
                    m.invoke(s, args);
                } catch (IllegalArgumentException ex) {
                    System.out.println("Object " + s + " - method (" + m + "): IllegalArgumentException");
                    ex.printStackTrace();
                } catch (IllegalAccessException ex) {
                    System.out.println("Object " + s + " - method (" + m + "): IllegalAccessException");
                    ex.printStackTrace();
                } catch (InvocationTargetException ex) {
                    System.out.println("Object " + s + " - method (" + m + "): InvocationTargetException");
                    ex.printStackTrace();
                }
            }
            else
                System.out.println("Object " + target + "=null - method (" + methodName + "): no such object in LevelManager");
        }
        
    }
}
