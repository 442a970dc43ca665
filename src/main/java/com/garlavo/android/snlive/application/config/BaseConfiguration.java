/*
 * Fills the public fields of configuration holders from the app's generated R classes by
 * reflection, matching each field name to a resource name. Each nested holder's constructor calls
 * fill with its resource type, and fill hands each found resource id to the holder's setField,
 * which turns the id into the value to store: an Animation, the id itself, an integer, a pixel
 * size or a color. Fields with no matching resource, or whose value cannot be set, keep their
 * default.
 */
package com.garlavo.android.snlive.application.config;

import android.content.Context;
import android.content.res.Resources;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.lang.reflect.Field;

public abstract class BaseConfiguration
{
    /**
     * The context is not used here; subclasses build their holders from it.
     */
    protected BaseConfiguration(Context context){}

    private static interface FieldSetter
    {
        public void setField(Field field, Context context, int value) throws IllegalArgumentException, IllegalAccessException, Resources.NotFoundException;
    }

    /**
     * Marker returned by getResourceValue when no resource of that name can be read.
     */
    public static final int RES_NONE = -1;

    public static class BaseConfiguration_Anim implements FieldSetter
    {
        /**
         * Filling runs inside this super constructor, before a subclass's field initializers; a
         * subclass field given an initializer would overwrite the loaded value afterwards.
         * ScheduleConfiguration's fields have none and keep the loaded values.
         */
        protected BaseConfiguration_Anim(Context context)
        {
            fill(this, context, "anim");
        }

        @Override
        public void setField(Field field, Context context, int value) throws IllegalArgumentException, IllegalAccessException
        {
            // The field must be of type Animation; any other type makes set throw, and fill skips
            // that field.
            Animation animation = AnimationUtils.loadAnimation(context, value);
            if(animation != null)
            {
                field.set(this, animation);
            }
        }
    }

    public static class BaseConfiguration_Id implements FieldSetter
    {
        protected BaseConfiguration_Id(Context context)
        {
            fill(this, context, "id");
        }

        @Override
        public void setField(Field field, Context context, int value) throws IllegalArgumentException, IllegalAccessException
        {
            // An id resource has no value to read: the id itself is what the field holds.
            field.set(this, value);
        }
    }

    public static class BaseConfiguration_Integer implements FieldSetter
    {
        protected BaseConfiguration_Integer(Context context)
        {
            fill(this, context, "integer");
        }

        @Override
        public void setField(Field field, Context context, int value) throws IllegalArgumentException, IllegalAccessException
        {
            int integer = context.getResources().getInteger(value);
            field.set(this, integer);
        }
    }

    public static class BaseConfiguration_Dimen implements FieldSetter
    {
        protected BaseConfiguration_Dimen(Context context)
        {
            fill(this, context, "dimen");
        }

        @Override
        public void setField(Field field, Context context, int value) throws IllegalArgumentException, IllegalAccessException
        {
            int dimens = context.getResources().getDimensionPixelSize(value);
            field.set(this, dimens);
        }
    }

    public static class BaseConfiguration_Color implements FieldSetter
    {
        protected BaseConfiguration_Color(Context context)
        {
            fill(this, context, "color");
        }

        @Override
        public void setField(Field field, Context context, int value) throws IllegalArgumentException, IllegalAccessException
        {
            int color = context.getResources().getColor( value);
            field.set(this, color);
        }
    }

    // Sets each public field of the container from the R.<resName> resource with the same name.
    private static void fill(FieldSetter container, Context context, String resName)
    {
        String pkgName = context.getPackageName();

        Class<?> resClass = null;
        try
        {
            // R classes are looked up under the context's package name; if none is found there,
            // the holder is left untouched.
            resClass = Class.forName(pkgName + ".R$" + resName);
        }
        catch (ClassNotFoundException e)
        {
        }

        if(resClass == null) return;

        // getFields returns public fields only, inherited ones included, so private or protected
        // fields are never filled.
        Field[] fields = container.getClass().getFields();
        if(fields != null)
        {
            for(Field field : fields)
            {
                int id = getResourceValue(resClass, field.getName());
                if(id == RES_NONE) continue;

                try
                {
                    container.setField(field, context, id);
                }
                catch (IllegalArgumentException e) {}
                catch (IllegalAccessException e) {}
                catch (Resources.NotFoundException e) {}
            }
       }
    }

    private static int getResourceValue(Class<?> resClass, String name)
    {
        int id;

        try
        {
            Field field = resClass.getField(name);
            // Reads the static id value; a missing field or a failed read becomes RES_NONE.
            id = field.getInt(null);
        }
        catch (SecurityException e)
        {
            id = RES_NONE;
        }
        catch (IllegalArgumentException e)
        {
            id = RES_NONE;
        }
        catch (IllegalAccessException e)
        {
            id = RES_NONE;
        }
        catch (NoSuchFieldException e)
        {
            id = RES_NONE;
        }

        return id;
    }
}
