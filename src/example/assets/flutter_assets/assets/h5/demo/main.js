document.title += ' (' + location.pathname + ')';
