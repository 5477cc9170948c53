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
        // Lower-cases the name and replaces ё with е, so both spellings produce the same text.
        // getName must not be null here.
        return getName().toLowerCase().replace('ё', 'е');
    }
}
