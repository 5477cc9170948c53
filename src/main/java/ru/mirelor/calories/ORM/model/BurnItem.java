package ru.mirelor.calories.ORM.model;

public abstract class BurnItem {
    public abstract long getId();

    public abstract double getKgchas();

    public abstract String getName();

    public abstract void setId(long id);

    public abstract void setKgchas(double kgchas);

    public abstract void setName(String _name);

    @Override
    public String toString() {
        // Replaces ё with е and lower-cases the name, so both spellings produce the same text.
        // getName must not be null here.
        return getName().replace('ё', 'е').toLowerCase();
    }
}
