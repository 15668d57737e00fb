/* Diagnostic Assistant web UI: the small part of jQuery the pages use ($(fn), hide, show, addClass,
   removeClass, trigger('click'), on('click'), val) and the page actions. */
(function () {
  function Wrap(nodes) { this.nodes = nodes; }
  Wrap.prototype.each = function (f) { for (var i = 0; i < this.nodes.length; i++) f(this.nodes[i]); return this; };
  Wrap.prototype.hide = function () { return this.each(function (n) { n.style.display = 'none'; }); };
  Wrap.prototype.show = function () { return this.each(function (n) { n.style.display = ''; }); };
  Wrap.prototype.addClass = function (c) { return this.each(function (n) { n.classList.add(c); }); };
  Wrap.prototype.removeClass = function (c) { return this.each(function (n) { n.classList.remove(c); }); };
  Wrap.prototype.on = function (e, f) { return this.each(function (n) { n.addEventListener(e, f); }); };
  Wrap.prototype.trigger = function (e) { return this.each(function (n) { if (e === 'click' && n.click) n.click(); else n.dispatchEvent(new Event(e)); }); };
  Wrap.prototype.val = function (v) {
    if (v === undefined) return this.nodes.length ? this.nodes[0].value : undefined;
    return this.each(function (n) { n.value = v; });
  };
  window.$ = function (s) {
    if (typeof s === 'function') { document.addEventListener('DOMContentLoaded', s); return; }
    return new Wrap(typeof s === 'string' ? document.querySelectorAll(s) : [s]);
  };
  // buttons the servlets put in the pages
  document.addEventListener('click', function (ev) {
    var t = ev.target.closest ? ev.target.closest('a,button') : null;
    if (!t) return;
    var form = t.closest('form') || document.forms[0];
    if (t.id === 'backLink') { ev.preventDefault(); history.back(); }
    else if (t.id === 'mainMenuLink') { ev.preventDefault(); if (form && form.frm_last_menu) form.frm_last_menu.value = 'main'; form && form.submit(); }
    else if (t.id === 'run' && form) { ev.preventDefault(); form.submit(); }
  });
})();
