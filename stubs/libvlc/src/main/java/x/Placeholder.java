package x; class Placeholder {}
